package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class MBeanOperationParameter implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String description;
    private String type;

    public MBeanOperationParameter() {
    }

    public MBeanOperationParameter(String name, String description, String type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
