package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.AbstractErrorEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StringErrorKey;

public class HttpCodeError extends AbstractErrorEntry {
    private final HttpErrorCode code;
    private final String status;
    private final ErrorKey key;

    public HttpCodeError(HttpErrorCode code, String status) {
        super(code.getName());
        this.code = code;
        this.status = status;
        this.key = new StringErrorKey(code.getName());
    }

    @Override
    public ErrorType getErrorType() {
        return ErrorType.HTTP_CODE;
    }

    @Override
    public boolean matches(String pattern) {
        return this.code.getName().equals(pattern);
    }

    @Override
    public String getTitle() {
        return this.code.getName();
    }

    @Override
    public String getSummary() {
        return this.code.getName() + ' ' + this.status;
    }

    @Override
    public ErrorKey getKey() {
        return this.key;
    }

    @Override
    public String getIdentifier() {
        return this.code.getName();
    }

    @Override
    public String getDetail() {
        return this.status;
    }

    @Override
    public String getLocation() {
        return null;
    }

    @Override
    public String getSourceName() {
        return this.code.getName();
    }
}
