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

    public boolean isMethod() {
        return this.method;
    }

    public boolean isConstructor() {
        return this.constructor;
    }

    public boolean isStaticField() {
        return this.staticField;
    }

    public POJOMethodDefinition getPojoMethod() {
        return this.pojoMethod;
    }

    public ClassFieldDefinition getClassField() {
        return this.classField;
    }

}
