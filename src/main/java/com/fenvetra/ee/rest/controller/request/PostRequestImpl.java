package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.RestXmlNode;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PostRequestImpl extends RequestBase implements PostRequest {
    static final String NAME = "bt-registration";
    static final String CHANGES = "changes";
    static final String ENABLED = "enabled";
    static final String TIMESTAMP = "timestamp";
    static final String REGISTERED = "registered";
    static final String PENDING = "pending";
    static final String DISCOVERED = "discovered";
    static final String DISABLED = "disabled";
    static final String IGNORED = "ignored";
    static final String DIAGNOSTIC_COUNT = "diagnostic-count";
    static final String RESOLUTION = "resolution";
    static final String UNRESOLVED_CALL = "unresolved-call";

    private String nodeId;
    private final List<BusinessTransaction> businessTransactions = new ArrayList<BusinessTransaction>();
    private long[] btIds;
    private long[] ids;
    private Long[] body;
    private Collection<Long> diagnosticIds;
    private Collection<ApplicationDiagnosticData> diagnosticData;
    private Collection<UnresolvedBackendCallInfo> unresolvedCalls;

    public PostRequestImpl(AgentLogger logger, String host, int port, String machineId) {
        super(host, port, machineId, logger);
    }

    public PostRequestImpl(ControllerContext response, AgentLogger logger) {
        super(response, logger);
    }

    protected String getRequestName() {
        return NAME;
    }

    protected void writePayload(RequestXml xml) {
        xml.attribute("nodeId", this.nodeId);
        for (BusinessTransaction bt : this.businessTransactions) {
            Map<String, Object> attributes = new LinkedHashMap<String, Object>();
            attributes.put("id", bt.getId());
            attributes.put("name", bt.getInternalName());
            attributes.put("entryPointType", bt.getEntryPointType());
            attributes.put("componentId", bt.getComponentId());
            xml.child("bt", attributes);
        }
        writeIds(xml, "bt-id", this.btIds);
        writeIds(xml, "registered-id", this.ids);
        if (this.body != null) {
            for (Long id : this.body) {
                xml.child("id", "value", id);
            }
        }
        if (this.diagnosticIds != null) {
            for (Long id : this.diagnosticIds) {
                xml.child("diagnostic-id", "value", id);
            }
        }
        if (this.diagnosticData != null) {
            for (ApplicationDiagnosticData data : this.diagnosticData) {
                Map<String, Object> attributes = new LinkedHashMap<String, Object>();
                attributes.put("id", data.getId());
                attributes.put("type", data.getDiagnosticType());
                attributes.put("key", data.getKey());
                attributes.put("name", data.getName());
                attributes.put("details", data.getDetails());
                if (data.getProperties() != null) {
                    for (Map.Entry<String, String> property : data.getProperties().entrySet()) {
                        attributes.put("property." + property.getKey(), property.getValue());
                    }
                }
                if (data.getEntities() != null) {
                    StringBuilder entities = new StringBuilder();
                    for (EntityDefinition entity : data.getEntities()) {
                        if (entities.length() > 0) {
                            entities.append(',');
                        }
                        entities.append(entity.getEntityType()).append(':').append(entity.getEntityId());
                    }
                    attributes.put("entities", entities);
                }
                if (data.getData() != null) {
                    attributes.put("data", Base64.getEncoder().encodeToString(data.getData()));
                }
                xml.child("diagnostic", attributes);
            }
        }
        if (this.unresolvedCalls != null) {
            for (UnresolvedBackendCallInfo call : this.unresolvedCalls) {
                Map<String, Object> attributes = new LinkedHashMap<String, Object>();
                attributes.put("id", call.getId());
                attributes.put("componentId", call.getApplicationComponentId());
                attributes.put("displayName", call.getDisplayName());
                if (call.getResolutionInfo() != null) {
                    attributes.put("exitPointType", call.getResolutionInfo().getExitPointType());
                    attributes.put("exitPointSubtype", call.getResolutionInfo().getExitPointSubtype());
                }
                xml.child(UNRESOLVED_CALL, attributes);
            }
        }
    }

    private static void writeIds(RequestXml xml, String element, long[] values) {
        if (values != null) {
            for (long id : values) {
                xml.child(element, "id", id);
            }
        }
    }

    public void setNode(String node) {
        this.nodeId = node;
    }

    public void setBusinessTransactions(Collection<BusinessTransaction> businessTransactions) {
        this.businessTransactions.clear();
        updateBusinessTransactions(businessTransactions);
    }

    public void updateBusinessTransactions(Collection<BusinessTransaction> businessTransactions) {
        if (businessTransactions != null) {
            this.businessTransactions.addAll(businessTransactions);
        }
    }

    public void setBusinessTransactionIds(long[] ids) {
        this.btIds = ids;
    }

    public void setIds(long[] ids) {
        this.ids = ids;
    }

    public void setBody(Long[] body) {
        this.body = body;
    }

    public void setDiagnosticIds(Collection<Long> ids) {
        this.diagnosticIds = ids;
    }

    public void setApplicationDiagnosticData(Collection<ApplicationDiagnosticData> data) {
        this.diagnosticData = data;
    }

    public void setUnresolvedBackendCalls(Collection<UnresolvedBackendCallInfo> calls) {
        this.unresolvedCalls = calls;
    }

    public Collection<UnresolvedBackendCallInfo> getUnresolvedBackendCalls() {
        if (this.unresolvedCalls != null) {
            return this.unresolvedCalls;
        }
        List<UnresolvedBackendCallInfo> calls = new ArrayList<UnresolvedBackendCallInfo>();
        for (RestXmlNode child : children(UNRESOLVED_CALL)) {
            UnresolvedBackendCallInfo call = new UnresolvedBackendCallInfo();
            call.setId(parseLong(child.getAttributes().get("id")));
            call.setApplicationComponentId(parseLong(child.getAttributes().get("componentId")));
            call.setDisplayName(child.getAttributes().get("displayName"));
            calls.add(call);
        }
        return calls;
    }

    @Override
    public ControllerContext getControllerContext() {
        ControllerContext context = super.getControllerContext();
        return context != null ? context : exchange();
    }

    public String getResponseText() {
        ControllerContext context = super.getControllerContext();
        return context != null && context.getResponseData() != null ? context.getResponseData() : toPayload();
    }

    public StringBuilder describeError(Throwable exception) {
        StringBuilder sb = new StringBuilder(getRequestPath()).append(": ");
        ControllerContext context = super.getControllerContext();
        if (context != null && context.getErrorMessage() != null) {
            sb.append(context.getErrorMessage()).append("; ");
        }
        return sb.append(exception);
    }

    public String getStatusText() {
        return getStatusMessage();
    }

    public boolean isSuccess() {
        return isResponseOk();
    }

    public String getMessage() {
        return getResponseAttribute(RESPONSE_MESSAGE);
    }

    public long getTimestamp() {
        return parseLong(getResponseAttribute(TIMESTAMP));
    }

    public boolean isEnabled() {
        String enabled = getResponseAttribute(ENABLED);
        return enabled == null || Boolean.parseBoolean(enabled);
    }

    public Map<String, Object> getProperties() {
        return new LinkedHashMap<String, Object>(this.responseAttributes);
    }

    public Map<ApplicationDiagnosticDataType, Map<String, Long>> getDiagnosticDataCounts() {
        Map<ApplicationDiagnosticDataType, Map<String, Long>> counts = new LinkedHashMap<ApplicationDiagnosticDataType, Map<String, Long>>();
        for (RestXmlNode child : children(DIAGNOSTIC_COUNT)) {
            ApplicationDiagnosticDataType type = ApplicationDiagnosticDataType.valueOf(child.getAttributes().get("type"));
            Map<String, Long> byName = counts.get(type);
            if (byName == null) {
                byName = new LinkedHashMap<String, Long>();
                counts.put(type, byName);
            }
            byName.put(child.getAttributes().get("name"), parseLong(child.getAttributes().get("count")));
        }
        return counts;
    }

    public Map<Long, NodeResolutionInfo> getNodeResolutionInfos() {
        Map<Long, NodeResolutionInfo> infos = new LinkedHashMap<Long, NodeResolutionInfo>();
        for (RestXmlNode child : children(RESOLUTION)) {
            Map<String, String> attributes = child.getAttributes();
            String type = attributes.get("exitPointType");
            infos.put(parseLong(attributes.get("id")), new NodeResolutionInfo(type == null ? null : TransactionExitPointType.valueOf(type),
                    attributes.get("exitPointSubtype"), null));
        }
        return infos;
    }

    public Collection<BusinessTransaction> getBusinessTransactions() {
        return this.businessTransactions.isEmpty() ? readTransactions(DISCOVERED) : this.businessTransactions;
    }

    public Collection<BusinessTransaction> getRegisteredBusinessTransactions() {
        return readTransactions(REGISTERED);
    }

    public Collection<BusinessTransaction> getPendingBusinessTransactions() {
        return readTransactions(PENDING);
    }

    @Override
    public Collection<BusinessTransaction> getDiscovered() {
        return readTransactions(DISCOVERED);
    }

    @Override
    public Collection<BusinessTransaction> getDisabled() {
        return readTransactions(DISABLED);
    }

    @Override
    public Collection<BusinessTransaction> getIgnored() {
        return readTransactions(IGNORED);
    }

    @Override
    public boolean hasChanges() {
        String changes = getResponseAttribute(CHANGES);
        return changes != null ? Boolean.parseBoolean(changes) : !this.responseChildren.isEmpty();
    }

    private List<RestXmlNode> children(String element) {
        List<RestXmlNode> result = new ArrayList<RestXmlNode>();
        for (RestXmlNode child : this.responseChildren) {
            if (element.equals(child.getName())) {
                result.add(child);
            }
        }
        return result;
    }

    private Collection<BusinessTransaction> readTransactions(String element) {
        List<BusinessTransaction> result = new ArrayList<BusinessTransaction>();
        for (RestXmlNode child : children(element)) {
            Map<String, String> attributes = child.getAttributes();
            BusinessTransaction bt = new BusinessTransaction();
            bt.setId(parseLong(attributes.get("id")));
            bt.setComponentId(parseLong(attributes.get("componentId")));
            bt.setInternalName(attributes.get("name"));
            String type = attributes.get("entryPointType");
            if (type != null) {
                bt.setEntryPointType(TransactionEntryPointType.valueOf(type));
            }
            result.add(bt);
        }
        return result;
    }

    private static long parseLong(String value) {
        return value == null ? 0L : Long.parseLong(value.trim());
    }
}
