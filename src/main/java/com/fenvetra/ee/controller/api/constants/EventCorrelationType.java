package com.fenvetra.ee.controller.api.constants;

public enum EventCorrelationType {
    ACTION_EXECUTION_GUID,
    FILE_DOWNLOAD_URL,
    INCIDENT_ID,
    NODE_ID,
    OPERATION_ID,
    PARENT_EVENT_ID,
    PARENT_RSD_ID
}
