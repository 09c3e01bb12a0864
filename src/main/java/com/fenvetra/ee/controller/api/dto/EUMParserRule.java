package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class EUMParserRule implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private POJOMethodDefinition methodDefinition;
    private String headerPrefix;
    private String invokeClassName;
    private String invokeMethodName;
    private int[] paramIndexes;
    private String writeMethodName;
    private String[] writeMethodParams;

    public POJOMethodDefinition getMethodDefinition() {
        return this.methodDefinition;
    }

    public void setMethodDefinition(POJOMethodDefinition methodDefinition) {
        this.methodDefinition = methodDefinition;
    }

    public String getHeaderPrefix() {
        return this.headerPrefix;
    }

    public void setHeaderPrefix(String headerPrefix) {
        this.headerPrefix = headerPrefix;
    }

    public String getInvokeClassName() {
        return this.invokeClassName;
    }

    public void setInvokeClassName(String invokeClassName) {
        this.invokeClassName = invokeClassName;
    }

    public String getInvokeMethodName() {
        return this.invokeMethodName;
    }

    public void setInvokeMethodName(String invokeMethodName) {
        this.invokeMethodName = invokeMethodName;
    }

    public int[] getParamIndexes() {
        return this.paramIndexes;
    }

    public void setParamIndexes(int[] paramIndexes) {
        this.paramIndexes = paramIndexes;
    }

    public String getWriteMethodName() {
        return this.writeMethodName;
    }

    public void setWriteMethodName(String writeMethodName) {
        this.writeMethodName = writeMethodName;
    }

    public String[] getWriteMethodParams() {
        return this.writeMethodParams;
    }

    public void setWriteMethodParams(String[] writeMethodParams) {
        this.writeMethodParams = writeMethodParams;
    }
}
