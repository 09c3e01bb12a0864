package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

/**
 * The kinds of object operations that the controller asks the object monitor for.
 */
public final class OperationInfo {

    public enum OperationType {
        DEEP_SIZE,
        OBJECT_CONTENT_SUMMARY,
        OBJECT_CONTENT_DUMP
    }

    private OperationInfo() {
    }
}
