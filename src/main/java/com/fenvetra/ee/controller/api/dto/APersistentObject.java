package com.fenvetra.ee.controller.api.dto;

import java.io.Serializable;

public abstract class APersistentObject implements Serializable {
    @NotSerialized
    private static final long serialVersionUID = 1L;
    @FieldNumber(1)
    private long id;

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void deepCopy(APersistentObject copy) {
        copy.setId(this.id);
    }

    public APersistentObject copy() {
        try {
            APersistentObject copy = getClass().getDeclaredConstructor().newInstance();
            deepCopy(copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
