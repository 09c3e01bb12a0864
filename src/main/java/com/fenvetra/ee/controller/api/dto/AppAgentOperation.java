package com.fenvetra.ee.controller.api.dto;

public class AppAgentOperation extends APersistentObject implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String operationName;
    private EntityDefinition affectedEntity;
    private NameValuePair[] properties;
    private String actionGUID;
    private String eventGUID;
    private String rsdGUID;

    public String getOperationName() {
        return this.operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public EntityDefinition getAffectedEntity() {
        return this.affectedEntity;
    }

    public NameValuePair[] getProperties() {
        return this.properties;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

    public String getActionGUID() {
        return this.actionGUID;
    }

    public String getEventGUID() {
        return this.eventGUID;
    }

    public String getRsdGUID() {
        return this.rsdGUID;
    }

}
