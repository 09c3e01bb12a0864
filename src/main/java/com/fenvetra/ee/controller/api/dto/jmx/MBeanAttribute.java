package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class MBeanAttribute implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String type;
    private String value;
    private boolean writable;

    public MBeanAttribute() {
    }

    public MBeanAttribute(String name, String type, String value, boolean writable) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.writable = writable;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name + "=" + this.value;
    }
}
