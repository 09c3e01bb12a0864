package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;

/**
 * A custom asynchronous exit call, identified by the detail string of the object that carries the
 * work to its other thread.
 */
public class CustomAsyncExitCall implements ExitCall {
    static final String IDENTIFIER_PROPERTY = "IDENTIFIER";

    public static int counter;

    private final String identifier;

    public CustomAsyncExitCall(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public BackendKey createExitCall() {
        ExitCallInfo info = new ExitCallInfo(TransactionExitPointType.CUSTOM_ASYNC,
                Collections.singletonMap(IDENTIFIER_PROPERTY, identifier));
        info.setDisplayName(identifier);
        return new BackendKey(info);
    }
}
