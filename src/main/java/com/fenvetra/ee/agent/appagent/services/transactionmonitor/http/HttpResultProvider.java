package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class HttpResultProvider {
    private final String name;
    private boolean enabled;
    private StringMatch urlMatch;
    private StringMatch hostMatch;
    private StringMatch portMatch;
    private StringMatch queryMatch;

    public HttpResultProvider(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUrlMatch(StringMatch urlMatch) {
        this.urlMatch = urlMatch;
    }

    public void setHostMatch(StringMatch hostMatch) {
        this.hostMatch = hostMatch;
    }

    public void setPortMatch(StringMatch portMatch) {
        this.portMatch = portMatch;
    }

    public void setQueryMatch(StringMatch queryMatch) {
        this.queryMatch = queryMatch;
    }

    public boolean matches(HttpExitCall call) {
        if (call == null || !this.enabled) {
            return false;
        }
        return matches(this.urlMatch, call.getPath())
                && matches(this.hostMatch, call.getHost())
                && matches(this.portMatch, String.valueOf(call.getPort()))
                && matches(this.queryMatch, call.getQuery());
    }

    private static boolean matches(StringMatch match, String value) {
        return match == null || (value != null && match.matchString(value));
    }

    @Override
    public String toString() {
        return this.name;
    }
}
