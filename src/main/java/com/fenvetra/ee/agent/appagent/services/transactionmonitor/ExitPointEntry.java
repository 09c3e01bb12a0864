package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;

/**
 * Handler that a custom exit point's interceptor binding carries: which
 * exit point definition it belongs to and the title its calls are
 * identified by.
 */
public class ExitPointEntry implements InterceptorHandler {
    private final long definitionId;
    private final String identTitle;

    public ExitPointEntry(long definitionId, String identTitle) {
        this.definitionId = definitionId;
        this.identTitle = identTitle;
    }

    public long getDefinitionId() {
        return definitionId;
    }

    public String getIdentTitle() {
        return identTitle;
    }

    @Override
    public String toString() {
        return "ExitPointEntry[" + definitionId + ", " + identTitle + "]";
    }
}
