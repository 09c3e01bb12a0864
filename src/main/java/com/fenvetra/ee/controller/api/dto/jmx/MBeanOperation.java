package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class MBeanOperation implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String description;
    private String returnType;
    private MBeanOperationParameter[] parameters;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public void setParameters(MBeanOperationParameter[] parameters) {
        this.parameters = parameters;
    }

    public MBeanOperation() {
    }

    public MBeanOperation(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
