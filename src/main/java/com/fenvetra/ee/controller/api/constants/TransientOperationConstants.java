package com.fenvetra.ee.controller.api.constants;

public final class TransientOperationConstants {
    private TransientOperationConstants() {
    }

    public enum SESSION_TYPE {
        JMX,
        LOGS,
        METRIC_STREAM
    }

    public enum OPERATIONS {
        GET_DOMAINS,
        QUERY_MBEANS,
        SET_ATTRIBUTE,
        INVOKE_OPERATION,
        LOGS_TAIL_LOG,
        METRIC_STREAM
    }
}
