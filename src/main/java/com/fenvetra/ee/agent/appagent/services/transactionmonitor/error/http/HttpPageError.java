package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.AbstractErrorEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StringErrorKey;

public class HttpPageError extends AbstractErrorEntry {
    private final ErrorRedirectRule rule;
    private final String uri;
    private final ErrorKey key;

    public HttpPageError(ErrorRedirectRule rule, String uri) {
        super(rule.getName());
        this.rule = rule;
        this.uri = uri;
        this.key = new StringErrorKey(rule.getName());
    }

    @Override
    public ErrorType getErrorType() {
        return ErrorType.HTTP_PAGE;
    }

    @Override
    public boolean matches(String pattern) {
        return this.rule.getName().equals(pattern);
    }

    @Override
    public String getTitle() {
        return this.rule.getName();
    }

    @Override
    public String getSummary() {
        return this.rule.getName() + ' ' + this.uri;
    }

    @Override
    public ErrorKey getKey() {
        return this.key;
    }

    @Override
    public String getIdentifier() {
        return this.rule.getName();
    }

    @Override
    public String getDetail() {
        return this.uri;
    }

    @Override
    public String getLocation() {
        return this.uri;
    }

    @Override
    public String getSourceName() {
        return this.rule.getName();
    }
}
