package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

import java.util.Map;

public class ApplicationDiagnosticData extends APersistentObject implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private ApplicationDiagnosticDataType diagnosticType;
    private String key;
    private String name;
    private String details;
    private Map<String, String> properties;
    private EntityDefinition[] entities;
    private byte[] data;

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

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetails() {
        return this.details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public Map<String, String> getProperties() {
        return this.properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public EntityDefinition[] getEntities() {
        return this.entities;
    }

    public void setEntities(EntityDefinition[] entities) {
        this.entities = entities;
    }

    public byte[] getData() {
        return this.data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
