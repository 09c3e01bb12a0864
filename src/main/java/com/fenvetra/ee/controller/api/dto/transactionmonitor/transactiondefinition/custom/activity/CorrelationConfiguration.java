package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class CorrelationConfiguration implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private MethodInvocationDataGathererConfig payloadPointerConfig;
    private CustomActivityConfig correlationPointValidatorConfig;
    private CustomActivityConfig instrumentationPointValidatorConfig;
    private String accessType;
    private String accessMethod;
    private Class[] paramClasses;
    private String fieldName;
    private String headerKey;
    private long crcAutoPurgeTimeout;
    private POJOMethodDefinition instrumentationConfig;

    public MethodInvocationDataGathererConfig getPayloadPointerConfig() {
        return this.payloadPointerConfig;
    }

    public void setPayloadPointerConfig(MethodInvocationDataGathererConfig payloadPointerConfig) {
        this.payloadPointerConfig = payloadPointerConfig;
    }

    public CustomActivityConfig getCorrelationPointValidatorConfig() {
        return this.correlationPointValidatorConfig;
    }

    public void setCorrelationPointValidatorConfig(CustomActivityConfig correlationPointValidatorConfig) {
        this.correlationPointValidatorConfig = correlationPointValidatorConfig;
    }

    public CustomActivityConfig getInstrumentationPointValidatorConfig() {
        return this.instrumentationPointValidatorConfig;
    }

    public void setInstrumentationPointValidatorConfig(CustomActivityConfig instrumentationPointValidatorConfig) {
        this.instrumentationPointValidatorConfig = instrumentationPointValidatorConfig;
    }

    public String getAccessType() {
        return this.accessType;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public String getAccessMethod() {
        return this.accessMethod;
    }

    public void setAccessMethod(String accessMethod) {
        this.accessMethod = accessMethod;
    }

    public Class[] getParamClasses() {
        return this.paramClasses;
    }

    public void setParamClasses(Class[] paramClasses) {
        this.paramClasses = paramClasses;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getHeaderKey() {
        return this.headerKey;
    }

    public void setHeaderKey(String headerKey) {
        this.headerKey = headerKey;
    }

    public long getCrcAutoPurgeTimeout() {
        return this.crcAutoPurgeTimeout;
    }

    public void setCrcAutoPurgeTimeout(long crcAutoPurgeTimeout) {
        this.crcAutoPurgeTimeout = crcAutoPurgeTimeout;
    }

    public POJOMethodDefinition getInstrumentationConfig() {
        return this.instrumentationConfig;
    }

    public void setInstrumentationConfig(POJOMethodDefinition instrumentationConfig) {
        this.instrumentationConfig = instrumentationConfig;
    }
}
