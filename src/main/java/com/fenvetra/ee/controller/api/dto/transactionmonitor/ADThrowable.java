package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class ADThrowable implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String className;
    private ADStackTraceElement[] adStackTraceElements;

    public void setClassName(String className) {
        this.className = className;
    }

    public void setAdStackTraceElements(ADStackTraceElement[] adStackTraceElements) {
        this.adStackTraceElements = adStackTraceElements;
    }
}
