package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

public class MBeanOperationResult implements ITransientOperationResult {
    private static final long serialVersionUID = 1L;
    private boolean error;
    private String message;

    public MBeanOperationResult() {
    }

    public MBeanOperationResult(boolean error, String message) {
        this.error = error;
        this.message = message;
    }
}
