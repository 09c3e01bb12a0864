package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class POJOObjectConfiguration implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String identifyingName;
    private boolean method;
    private boolean constructor;
    private boolean staticField;
    private POJOMethodDefinition pojoMethod;
    private ClassFieldDefinition classField;

    public String getIdentifyingName() {
        return this.identifyingName;
    }

    public void setIdentifyingName(String identifyingName) {
        this.identifyingName = identifyingName;
    }

    public boolean isMethod() {
        return this.method;
    }

    public void setMethod(boolean method) {
        this.method = method;
    }

    public boolean isConstructor() {
        return this.constructor;
    }

    public void setConstructor(boolean constructor) {
        this.constructor = constructor;
    }

    public boolean isStaticField() {
        return this.staticField;
    }

    public void setStaticField(boolean staticField) {
        this.staticField = staticField;
    }

    public POJOMethodDefinition getPojoMethod() {
        return this.pojoMethod;
    }

    public void setPojoMethod(POJOMethodDefinition pojoMethod) {
        this.pojoMethod = pojoMethod;
    }

    public ClassFieldDefinition getClassField() {
        return this.classField;
    }

    public void setClassField(ClassFieldDefinition classField) {
        this.classField = classField;
    }
}
