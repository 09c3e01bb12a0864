package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class MethodInvocationDataGathererConfig implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String gathererType;
    private int position;
    private ObjectDataTransformer objectDataTransformer;
    private boolean returnValueGatherer;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGathererType() {
        return this.gathererType;
    }

    public void setGathererType(String gathererType) {
        this.gathererType = gathererType;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public ObjectDataTransformer getObjectDataTransformer() {
        return this.objectDataTransformer;
    }

    public void setObjectDataTransformer(ObjectDataTransformer objectDataTransformer) {
        this.objectDataTransformer = objectDataTransformer;
    }

    public boolean isReturnValueGatherer() {
        return this.returnValueGatherer;
    }

    public void setReturnValueGatherer(boolean returnValueGatherer) {
        this.returnValueGatherer = returnValueGatherer;
    }

    public boolean isReturnValue() {
        return this.returnValueGatherer;
    }

    public MethodInvocationDataGathererConfig deepCopy() {
        MethodInvocationDataGathererConfig copy = new MethodInvocationDataGathererConfig();
        copy.setName(this.name);
        copy.setGathererType(this.gathererType);
        copy.setPosition(this.position);
        copy.setReturnValueGatherer(this.returnValueGatherer);
        copy.setObjectDataTransformer(this.objectDataTransformer == null ? null : this.objectDataTransformer.deepCopy());
        return copy;
    }

    @Override
    public String toString() {
        return this.name + "[" + this.gathererType + "@" + this.position + "]";
    }
}
