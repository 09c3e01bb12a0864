package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class ClassBrowseInfo implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String className;
    private boolean instrumented;
    private long nodeId;

    public ClassBrowseInfo() {
    }

    public ClassBrowseInfo(String className, boolean instrumented, long nodeId) {
        this.className = className;
        this.instrumented = instrumented;
        this.nodeId = nodeId;
    }
}
