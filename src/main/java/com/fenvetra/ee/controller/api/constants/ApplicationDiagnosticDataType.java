package com.fenvetra.ee.controller.api.constants;

public enum ApplicationDiagnosticDataType {
    MEMORY,
    COLLECTIONS,
    TRACKED_OBJECT,
    ERROR,
    SERVICE_ENDPOINT,
    STACK_TRACE,
    THREAD_TASK
}
