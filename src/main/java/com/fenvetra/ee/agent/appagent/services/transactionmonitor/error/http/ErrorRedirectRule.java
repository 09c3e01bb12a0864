package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class ErrorRedirectRule {
    private final String name;
    private final StringMatch match;

    public ErrorRedirectRule(String name, StringMatch match) {
        this.name = name;
        this.match = match;
    }

    public String getName() {
        return this.name;
    }

    public boolean matches(String uri) {
        return uri != null && this.match != null && this.match.matchString(uri);
    }

    @Override
    public String toString() {
        return this.name + '[' + this.match + ']';
    }
}
