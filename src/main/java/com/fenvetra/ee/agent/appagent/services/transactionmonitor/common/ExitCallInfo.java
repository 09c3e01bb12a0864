package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class ExitCallInfo {
    private final TransactionExitPointType exitPointType;
    private final Map<String, String> identifyingProperties;
    private final Map<String, String> optionalProperties;
    private String exitPointSubtype;
    private String displayName;
    private volatile BackendInfo overflowBackend;

    public ExitCallInfo(TransactionExitPointType exitPointType, Map<String, String> identifyingProperties) {
        this(exitPointType, identifyingProperties, null);
    }

    public ExitCallInfo(TransactionExitPointType exitPointType, Map<String, String> identifyingProperties,
                        Map<String, String> optionalProperties) {
        this.exitPointType = exitPointType;
        this.identifyingProperties = identifyingProperties != null
                ? new TreeMap<String, String>(identifyingProperties) : new TreeMap<String, String>();
        this.optionalProperties = optionalProperties != null
                ? optionalProperties : Collections.<String, String>emptyMap();
    }

    public TransactionExitPointType getExitPointType() {
        return this.exitPointType;
    }

    public Map<String, String> getIdentifyingProperties() {
        return this.identifyingProperties;
    }

    public Map<String, String> getOptionalProperties() {
        return this.optionalProperties;
    }

    public String getExitPointSubtype() {
        return this.exitPointSubtype;
    }

    public void setExitPointSubtype(String exitPointSubtype) {
        this.exitPointSubtype = exitPointSubtype;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public BackendInfo getOverflowBackend() {
        return this.overflowBackend;
    }

    public void setOverflowBackend(BackendInfo overflowBackend) {
        this.overflowBackend = overflowBackend;
    }

    public boolean isOverflowBackend() {
        return this.overflowBackend != null;
    }

    public boolean isOverflowBackendRegistered() {
        return this.overflowBackend != null && this.overflowBackend.getId() != null;
    }

    public String getCorrelationKey() {
        StringBuilder key = new StringBuilder(String.valueOf(this.exitPointType));
        if (this.exitPointSubtype != null) {
            key.append('/').append(this.exitPointSubtype);
        }
        for (Map.Entry<String, String> entry : this.identifyingProperties.entrySet()) {
            key.append('|').append(entry.getKey()).append('=').append(entry.getValue());
        }
        return key.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExitCallInfo)) {
            return false;
        }
        ExitCallInfo other = (ExitCallInfo) o;
        return this.exitPointType == other.exitPointType
                && (this.exitPointSubtype == null ? other.exitPointSubtype == null : this.exitPointSubtype.equals(other.exitPointSubtype))
                && this.identifyingProperties.equals(other.identifyingProperties);
    }

    @Override
    public int hashCode() {
        int result = this.exitPointType != null ? this.exitPointType.hashCode() : 0;
        result = 31 * result + (this.exitPointSubtype != null ? this.exitPointSubtype.hashCode() : 0);
        return 31 * result + this.identifyingProperties.hashCode();
    }

    @Override
    public String toString() {
        return "ExitCallInfo[type=" + this.exitPointType + ", subtype=" + this.exitPointSubtype + ", name="
                + this.displayName + ", properties=" + this.identifyingProperties + "]";
    }
}
