package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.ThrowableSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.AbstractErrorEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StackTraceErrorEntry;

public class ErrorLogRecord extends AbstractErrorEntry {
    private final ErrorRecord record;
    private volatile StackTraceErrorEntry stackTraceEntry;

    public ErrorLogRecord(ErrorRecord record) {
        super(record);
        this.record = record;
        record.setReporter(this);
    }

    public ThrowableSnapshot getThrowable() {
        return this.record.getRoot();
    }

    public String getExceptionClassName() {
        return this.record.getRoot().getClassName();
    }

    public String getMessage() {
        return this.record.getHeaderText();
    }

    public void setStackTraceEntry(StackTraceErrorEntry stackTraceEntry) {
        this.stackTraceEntry = stackTraceEntry;
    }

    @Override
    public ErrorType getErrorType() {
        return ErrorType.THROWABLE;
    }

    @Override
    public boolean matches(String pattern) {
        for (ThrowableSnapshot t = this.record.getRoot(); t != null; t = t.getCause()) {
            if (t.getClassName().equals(pattern)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getTitle() {
        return this.record.getCauses();
    }

    @Override
    public String getSummary() {
        return this.record.getHeaderTrace();
    }

    @Override
    public ErrorKey getKey() {
        return this.record.getStackInfo();
    }

    @Override
    public String getIdentifier() {
        return this.record.getTrace();
    }

    @Override
    public String getDetail() {
        return this.record.getDetails();
    }

    @Override
    public String getLocation() {
        return this.record.getStackTrace();
    }

    @Override
    public String getSourceName() {
        return this.record.getContext();
    }
}
