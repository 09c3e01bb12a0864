package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class StackTrace implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private long errorInstanceId;
    private String stackTrace;

    public StackTrace() {
    }

    public StackTrace(long errorInstanceId, String stackTrace) {
        this.errorInstanceId = errorInstanceId;
        this.stackTrace = stackTrace;
    }

}
