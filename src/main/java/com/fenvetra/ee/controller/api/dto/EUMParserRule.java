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

    public String getHeaderPrefix() {
        return this.headerPrefix;
    }

    public String getInvokeClassName() {
        return this.invokeClassName;
    }

    public String getInvokeMethodName() {
        return this.invokeMethodName;
    }

    public int[] getParamIndexes() {
        return this.paramIndexes;
    }

    public String getWriteMethodName() {
        return this.writeMethodName;
    }

    public String[] getWriteMethodParams() {
        return this.writeMethodParams;
    }

}
