package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SampleTask;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorType;

public class LoggedErrorWrapper implements SampleTask {
    private final ErrorEntry entry;
    private final String exceptionName;
    private final int count;
    private volatile boolean visible = true;
    private volatile boolean enabled = true;
    private volatile int level;

    public LoggedErrorWrapper(ErrorEntry entry, String exceptionName, int count) {
        this.entry = entry;
        this.exceptionName = exceptionName;
        this.count = count;
    }

    public ErrorEntry getEntry() {
        return this.entry;
    }

    public ErrorType getType() {
        return this.entry.getErrorType();
    }

    public boolean matchesName(String name) {
        return this.entry.matches(name);
    }

    public long getTimestamp() {
        return this.entry.getTimestamp();
    }

    public void setTimestamp(long timestamp) {
        this.entry.setTimestamp(timestamp);
    }

    public boolean isActive() {
        return this.enabled && this.visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ErrorKey getDetails() {
        return this.entry.getKey();
    }

    public String getName() {
        return this.exceptionName != null ? this.exceptionName : this.entry.getErrorName();
    }

    public String getMessage() {
        return this.entry.getMessage();
    }

    public String getSummary() {
        return this.entry.getSummary();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isSuspended() {
        return !this.enabled;
    }

    public String getCategory() {
        return this.entry.getErrorName();
    }

    public String getSource() {
        return this.entry.getSourceName();
    }

    public String getOwner() {
        return this.exceptionName;
    }

    public String getTarget() {
        return this.entry.getLocation();
    }

    public int getCount() {
        return this.count;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getPriority() {
        return this.level;
    }
}
