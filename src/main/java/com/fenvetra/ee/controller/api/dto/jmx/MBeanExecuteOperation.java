package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;

public class MBeanExecuteOperation implements ITransientOperationParameters {
    private static final long serialVersionUID = 1L;
    private String objectName;
    private String operationName;
    private String[] parameterTypes;
    private String[] parameterValues;

    public String getObjectName() {
        return this.objectName;
    }

    public String getOperationName() {
        return this.operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String[] getParameterTypes() {
        return this.parameterTypes;
    }

    public String[] getParameterValues() {
        return this.parameterValues;
    }

    @Override
    public String toString() {
        return this.objectName + "." + this.operationName;
    }
}
