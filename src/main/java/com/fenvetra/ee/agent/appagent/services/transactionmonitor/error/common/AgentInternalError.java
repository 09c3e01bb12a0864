/*
 * Error entry for failures inside the agent. A name string serves as its identity, identifier and
 * source name, and a message built from that name fills the title, summary, detail and location.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

public class AgentInternalError
extends AbstractErrorEntry {
    private String errorName;
    private ErrorKey key;
    private String fullMessage;
    /**
     * Shared instance created once when the class loads. The constructor is private, so no other
     * instances can be made from outside.
     */
    public static AgentInternalError INSTANCE = new AgentInternalError("");

    private AgentInternalError(String errorName) {
        super(errorName);
        this.errorName = errorName;
        this.fullMessage = "" + this.errorName;
        this.key = new DefaultErrorKey(this, errorName);
    }

    @Override
    public ErrorType getErrorType() {
        return ErrorType.AGENT_INTERNAL_ERROR;
    }

    @Override
    public boolean matches(String pattern) {
        // Exact, case-sensitive comparison with the name; a null pattern yields false.
        return this.errorName.equals(pattern);
    }

    @Override
    public String getTitle() {
        return this.fullMessage;
    }

    @Override
    public String getSummary() {
        return this.fullMessage;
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
        return this.fullMessage;
    }

    @Override
    public String getLocation() {
        return this.fullMessage;
    }

    @Override
    public String getSourceName() {
        return this.errorName;
    }
}
