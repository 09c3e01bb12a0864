package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class ObjectDataTransformer implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String transformerType;
    private String fieldName;
    private String[] objectStateGetterMethods;
    private String userDefinedName;

    public String getTransformerType() {
        return this.transformerType;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public String[] getObjectStateGetterMethods() {
        return this.objectStateGetterMethods;
    }

    public void setObjectStateGetterMethods(String[] objectStateGetterMethods) {
        this.objectStateGetterMethods = objectStateGetterMethods;
    }

    public String getUserDefinedName() {
        return this.userDefinedName;
    }

    public void setUserDefinedName(String userDefinedName) {
        this.userDefinedName = userDefinedName;
    }

    public ObjectDataTransformer() {
    }

    public ObjectDataTransformer(String transformerType, String fieldName) {
        this.transformerType = transformerType;
        this.fieldName = fieldName;
    }

    public ObjectDataTransformer(String transformerType, String[] objectStateGetterMethods) {
        this.transformerType = transformerType;
        this.objectStateGetterMethods = objectStateGetterMethods;
    }

    public ObjectDataTransformer deepCopy() {
        ObjectDataTransformer copy = new ObjectDataTransformer(this.transformerType, this.fieldName);
        copy.setObjectStateGetterMethods(this.objectStateGetterMethods == null ? null : this.objectStateGetterMethods.clone());
        copy.setUserDefinedName(this.userDefinedName);
        return copy;
    }
}
