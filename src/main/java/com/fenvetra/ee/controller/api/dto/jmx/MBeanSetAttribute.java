package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;

public class MBeanSetAttribute implements ITransientOperationParameters {
    private static final long serialVersionUID = 1L;
    private String objectName;
    private String attributeName;
    private String value;

    public String getObjectName() {
        return this.objectName;
    }

    public String getAttributeName() {
        return this.attributeName;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.objectName + "/" + this.attributeName + "=" + this.value;
    }
}
