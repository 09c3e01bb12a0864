package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

public class POJOMethodDefinition implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private POJOMatchType matchType = POJOMatchType.MATCHES_CLASS;
    private String className;
    private String methodName;
    private String[] methodParameterTypes;
    private MethodInvocationDataMatchCondition[] matchConditions;

    public POJOMatchType getMatchType() {
        return this.matchType;
    }

    public void setMatchType(POJOMatchType matchType) {
        this.matchType = matchType;
    }

    public String getClassName() {
        return this.className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String[] getMethodParameterTypes() {
        return this.methodParameterTypes;
    }

    public void setMethodParameterTypes(String[] methodParameterTypes) {
        this.methodParameterTypes = methodParameterTypes;
    }

    public MethodInvocationDataMatchCondition[] getMatchConditions() {
        return this.matchConditions;
    }

    public void setMatchConditions(MethodInvocationDataMatchCondition[] matchConditions) {
        this.matchConditions = matchConditions;
    }

    @Override
    public String toString() {
        return this.matchType + " " + this.className + "." + this.methodName;
    }
}
