package com.fenvetra.ee.controller.api.dto;

public class Application extends APersistentObject implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
