package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.AbstractErrorEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StringErrorKey;

public class ErrorEntry extends AbstractErrorEntry {
    private final String errorName;
    private final String message;
    private final String[] location;
    private final int count;
    private final ErrorKey key;

    public ErrorEntry(String errorName, String message, String[] location, int count) {
        super(errorName);
        this.errorName = errorName;
        this.message = message;
        this.location = location != null ? location : new String[0];
        this.count = count;
        this.key = new StringErrorKey(errorName);
    }

    public String getErrorName() {
        return this.errorName;
    }

    public String getMessage() {
        return this.message;
    }

    public int getCount() {
        return this.count;
    }

    @Override
    public ErrorType getErrorType() {
        return ErrorType.THROWABLE;
    }

    @Override
    public boolean matches(String pattern) {
        return this.errorName.equals(pattern) || (this.message != null && this.message.contains(pattern));
    }

    @Override
    public String getTitle() {
        return this.errorName;
    }

    @Override
    public String getSummary() {
        return this.message != null ? this.errorName + " : " + this.message : this.errorName;
    }

    @Override
    public ErrorKey getKey() {
        return this.key;
    }

    @Override
    public String getIdentifier() {
        return this.errorName;
    }

    @Override
    public String getDetail() {
        return this.message;
    }

    @Override
    public String getLocation() {
        StringBuilder lines = new StringBuilder();
        for (String line : this.location) {
            if (lines.length() > 0) {
                lines.append('\n');
            }
            lines.append(line);
        }
        return lines.toString();
    }

    @Override
    public String getSourceName() {
        return this.location.length > 0 ? this.location[0] : null;
    }
}
