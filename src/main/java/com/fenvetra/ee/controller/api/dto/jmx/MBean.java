package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

public class MBean implements ITransientOperationResult {
    private static final long serialVersionUID = 1L;
    private String objectName;
    private boolean attributesPresent;
    private MBeanAttribute[] attributes;
    private MBeanOperation[] operations;

    public String getObjectName() {
        return this.objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public void setAttributesPresent(boolean attributesPresent) {
        this.attributesPresent = attributesPresent;
    }

    public void setAttributes(MBeanAttribute[] attributes) {
        this.attributes = attributes;
    }

    public void setOperations(MBeanOperation[] operations) {
        this.operations = operations;
    }
}
