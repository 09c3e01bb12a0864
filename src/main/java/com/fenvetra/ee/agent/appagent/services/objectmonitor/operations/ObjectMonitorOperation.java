package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.controller.api.dto.AppAgentOperation;

/**
 * An agent operation handed to a log monitor handler.
 */
public class ObjectMonitorOperation {

    private final AppAgentOperation operation;

    public ObjectMonitorOperation(AppAgentOperation operation) {
        this.operation = operation;
    }

}
