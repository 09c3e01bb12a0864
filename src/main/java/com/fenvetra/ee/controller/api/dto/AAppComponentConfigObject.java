package com.fenvetra.ee.controller.api.dto;

public abstract class AAppComponentConfigObject extends APersistentObject {
    @NotSerialized
    private static final long serialVersionUID = 1L;
    private String name;
    private long applicationComponentId;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getApplicationComponentId() {
        return this.applicationComponentId;
    }

    public void setApplicationComponentId(long applicationComponentId) {
        this.applicationComponentId = applicationComponentId;
    }

    @Override
    public void deepCopy(APersistentObject copy) {
        super.deepCopy(copy);
        if (copy instanceof AAppComponentConfigObject) {
            AAppComponentConfigObject target = (AAppComponentConfigObject) copy;
            target.setName(getName());
            target.setApplicationComponentId(this.applicationComponentId);
        }
    }
}
