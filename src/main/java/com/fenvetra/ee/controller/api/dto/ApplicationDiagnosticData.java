package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

public class ApplicationDiagnosticData extends APersistentObject implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private ApplicationDiagnosticDataType diagnosticType;
    private String key;

    public ApplicationDiagnosticDataType getDiagnosticType() {
        return this.diagnosticType;
    }

    public void setDiagnosticType(ApplicationDiagnosticDataType diagnosticType) {
        this.diagnosticType = diagnosticType;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
