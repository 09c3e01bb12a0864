package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;

import org.w3c.dom.Element;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExecRequestImpl extends ConfigRequest2 {
    static final String NAME = "config-exchange";

    private final Exchange exchange;

    public ExecRequestImpl(AgentLogger logger, String host, int port, String machineId) {
        this.exchange = new Exchange(host, port, machineId, logger);
    }

    public ExecRequestImpl(ControllerContext response, AgentLogger logger) {
        this.exchange = new Exchange(response, logger);
        applyResponse(this.exchange.attributes());
        ReplyPayload.bind(this.exchange.root(), this, logger);
        this.exchange.setPiggyBackObject(null);
    }

    public ControllerContext send() {
        ControllerContext context = this.exchange.send();
        applyResponse(this.exchange.attributes());
        ResponsePiggyBackObject piggyBackObject = this.exchange.getPiggyBackObject();
        if (piggyBackObject != null && getResponseCallback() != null) {
            getResponseCallback().onPiggyBackObject(piggyBackObject);
        }
        return context;
    }

    public ResponsePiggyBackObject getPiggyBackObject() {
        return this.exchange.getPiggyBackObject();
    }

    public String getSummary() {
        return this.exchange.getSummary();
    }

    void writePayload(RequestXml xml) {
        xml.attribute("applicationName", getApplicationName()).attribute("componentName", getComponentName())
                .attribute("pendingComponentName", getPendingComponentName()).attribute("nodeName", getNodeName())
                .attribute("nodeNameOverride", getNodeNameOverride()).attribute("accountKey", getAccountKey())
                .attribute("uniqueHostId", getUniqueHostId()).attribute("nodeUniqueLocalId", getNodeUniqueLocalId())
                .attribute("componentResolverFlags", getComponentResolverFlags()).attribute("debug", isDebug())
                .attribute("xmlConfigTimestamp", getXmlConfigTimestamp()).attribute("documentTimestamp", getDocumentTimestamp())
                .attribute("btConfigsTimestamp", getBtConfigsTimestamp()).attribute("btConfigsUpdateTimestamp", getBtConfigsUpdateTimestamp())
                .attribute("dataGathererTimestamp", getDataGathererTimestamp()).attribute("infoPointTimestamp", getInfoPointTimestamp())
                .attribute("exitPointTimestamp", getExitPointTimestamp()).attribute("configObjectsTimestamp", getConfigObjectsTimestamp())
                .attribute("endpointTimestamp", getEndpointTimestamp()).attribute("collectionTimestamp", getCollectionTimestamp())
                .attribute("pbConfigTimestamp", getPbConfigTimestamp()).attribute("cacheConfigTimestamp", getCacheConfigTimestamp())
                .attribute("memoryConfigTimestamp", getMemoryConfigTimestamp())
                .attribute("machinesIPPortTimestamp", getMachinesIPPortTimestamp())
                .attribute("lastModificationTimestamp", getLastModificationTimestamp()).attribute("lastTimestamp", getLastTimestamp())
                .attribute("jmxLastModified", getJmxLastModified());
        if (getTicket() != null) {
            xml.attribute("moveNode", getTicket().isMoveNode());
        }
        writePairs(xml, "custom", getCustomPairs());
        writePairs(xml, "system-property", getSystemProperties());
        writePairs(xml, "environment", getEnvironmentVariables());
        if (getSystemPropertyNames() != null) {
            for (String name : getSystemPropertyNames()) {
                xml.child("system-property-name", "name", name);
            }
        }
        if (getJmxServerNames() != null) {
            for (String name : getJmxServerNames()) {
                xml.child("jmx-server", "name", name);
            }
        }
        if (getNodeProperties() != null) {
            writePairs(xml, "node-property", getNodeProperties().getNameValuePairs());
        }
        if (getOperationStatuses() != null) {
            for (Map.Entry<Long, AppAgentOperationStatus> status : getOperationStatuses().entrySet()) {
                Map<String, Object> attributes = new LinkedHashMap<String, Object>();
                attributes.put("id", status.getKey());
                attributes.put("status", status.getValue());
                xml.child("operation-status", attributes);
            }
        }
    }

    private static void writePairs(RequestXml xml, String element, NameValuePair[] pairs) {
        if (pairs == null) {
            return;
        }
        for (NameValuePair pair : pairs) {
            Map<String, String> attributes = new LinkedHashMap<String, String>();
            attributes.put("name", pair.getName());
            attributes.put("value", pair.getValue());
            xml.child(element, attributes);
        }
    }

    private void applyResponse(Map<String, String> response) {
        if (response.isEmpty()) {
            setSuccess(false);
            return;
        }
        setSuccess(bool(response, "success", this.exchange.isResponseOk()));
        setStatusCode((int) number(response, "statusCode", 0));
        setTimestamp(number(response, "timestamp", getTimestamp()));
        setNodeId(number(response, "nodeId", getNodeId()));
        setComponentId(text(response, "componentId", getComponentId()));
        setMachineId(text(response, "machineId", getMachineId()));
        setApplicationId(text(response, "applicationId", getApplicationId()));
        setServerId(text(response, "serverId", getServerId()));
        setVendorId(text(response, "vendorId", getVendorId()));
        setAccountKeyJava(text(response, "accountKeyJava", getAccountKeyJava()));
        setAccountGuid(text(response, "accountGuid", getAccountGuid()));
        setControllerGuid(text(response, "controllerGuid", getControllerGuid()));
        setHostSuffix(text(response, "hostSuffix", getHostSuffix()));
        setConfigChanged(bool(response, "configChanged", isConfigChanged()));
        setInitialRequest(bool(response, "initialRequest", isInitialRequest()));
        setFullConfigRequest(bool(response, "fullConfigRequest", isFullConfigRequest()));
        setFullRefreshRequested(bool(response, "fullRefreshRequested", isFullRefreshRequested()));
        setForceFullRefresh(bool(response, "forceFullRefresh", isForceFullRefresh()));
        setFullSync(bool(response, "fullSync", isFullSync()));
        setReset(bool(response, "reset", isReset()));
        setResetRequested(bool(response, "resetRequested", isResetRequested()));
        setMachinesIPPortReset(bool(response, "machinesIPPortReset", isMachinesIPPortReset()));
        setSupportCrossAppCorrelation(bool(response, "supportCrossAppCorrelation", isSupportCrossAppCorrelation()));
        setJmxLastModifiedServerSide(number(response, "jmxLastModified", getJmxLastModifiedServerSide()));
        setXmlConfigTimestamp(number(response, "xmlConfigTimestamp", getXmlConfigTimestamp()));
        setConfigObjectsTimestamp(number(response, "configObjectsTimestamp", getConfigObjectsTimestamp()));
        setEndpointTimestamp(number(response, "endpointTimestamp", getEndpointTimestamp()));
        setCollectionTimestamp(number(response, "collectionTimestamp", getCollectionTimestamp()));
        setPbConfigTimestamp(number(response, "pbConfigTimestamp", getPbConfigTimestamp()));
    }

    private static String text(Map<String, String> response, String name, String fallback) {
        String value = response.get(name);
        return value != null ? value : fallback;
    }

    private static long number(Map<String, String> response, String name, long fallback) {
        String value = response.get(name);
        if (value == null) {
            return fallback;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean bool(Map<String, String> response, String name, boolean fallback) {
        String value = response.get(name);
        return value != null ? Boolean.parseBoolean(value.trim()) : fallback;
    }

    private final class Exchange extends RequestBase {
        Exchange(String host, int port, String machineId, AgentLogger logger) {
            super(host, port, machineId, logger);
        }

        Exchange(ControllerContext response, AgentLogger logger) {
            super(response, logger);
        }

        protected String getRequestName() {
            return NAME;
        }

        protected void writePayload(RequestXml xml) {
            ExecRequestImpl.this.writePayload(xml);
        }

        ControllerContext send() {
            return exchange();
        }

        Map<String, String> attributes() {
            return this.responseAttributes;
        }

        Element root() {
            return this.responseRoot;
        }

        @Override
        protected boolean isResponseOk() {
            return super.isResponseOk();
        }
    }
}
