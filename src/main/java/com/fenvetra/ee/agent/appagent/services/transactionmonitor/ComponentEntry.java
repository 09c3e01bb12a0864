package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.matchrule.MetricNode;

import java.util.List;

/**
 * One hop of a transaction's call chain: the calling component, the component
 * called, the kind of exit point used and what identifies the call (its URL,
 * destination or backend), with the correlation data carried along.
 */
public class ComponentEntry {
    private String componentName;
    private String componentId;
    private String backendId;
    private final TransactionExitPointType exitPointType;
    private String exitPointValue;
    private String correlationHeader;
    private String correlation;
    private String correlationLabel;
    private String threadId;
    private String id;
    private String exitStatus;
    private final int callCount = 1;

    public ComponentEntry(String componentName, String componentId, TransactionExitPointType exitPointType) {
        this(componentName, componentId, exitPointType, (String) null);
    }

    public ComponentEntry(String componentName, String componentId, TransactionExitPointType exitPointType,
            String exitPointValue) {
        this.componentName = componentName;
        this.componentId = componentId;
        this.exitPointType = exitPointType;
        this.exitPointValue = exitPointValue;
        this.threadId = String.valueOf(Thread.currentThread().getId());
    }

    public ComponentEntry(String componentName, String componentId, String exitPointValue,
            TransactionExitPointType exitPointType) {
        this(componentName, componentId, exitPointType, exitPointValue);
    }

    public ComponentEntry(String componentId, String componentName, String backendId,
            TransactionExitPointType exitPointType, String correlationHeader) {
        this(componentName, componentId, exitPointType, (String) null);
        this.backendId = backendId;
        this.correlationHeader = correlationHeader;
    }

    public ComponentEntry(long localComponentId, String id) {
        this(String.valueOf(localComponentId), String.valueOf(localComponentId), (TransactionExitPointType) null,
                (String) null);
        this.id = id;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getComponentId() {
        return componentId;
    }

    public String getBackendId() {
        return backendId;
    }

    public TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    public String getExitPointValue() {
        return exitPointValue;
    }

    public String getExitPointUrl() {
        return exitPointValue;
    }

    public String getDestination() {
        return exitPointValue != null ? exitPointValue : componentId;
    }

    public String getDetail() {
        return exitPointValue;
    }

    public String getValue() {
        return id != null ? id : componentId;
    }

    public String getKey() {
        return getValue();
    }

    public String getCorrelationHeader() {
        return correlationHeader;
    }

    public String getCorrelationInfo() {
        return correlation != null ? correlation : correlationHeader;
    }

    public void setCorrelation(String correlation) {
        this.correlation = correlation;
    }

    public String getCorrelationLabel() {
        return correlationLabel;
    }

    public void setCorrelationLabel(String correlationLabel) {
        this.correlationLabel = correlationLabel;
    }

    public void setLabel(String label) {
        this.correlationLabel = label;
    }

    public boolean isLocalCorrelation() {
        return exitPointType == null;
    }

    public boolean isPlaceholder() {
        return exitPointType == null && exitPointValue == null;
    }

    public boolean isTerminal() {
        return exitPointType == null;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public boolean isIdPending() {
        return id == null;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getCallCount() {
        return callCount;
    }

    public String getExitStatus() {
        return exitStatus;
    }

    public static String toCallChain(List<?> entries) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        StringBuilder chain = new StringBuilder();
        for (Object item : entries) {
            if (chain.length() > 0) {
                chain.append(", ");
            }
            if (item instanceof ComponentEntry) {
                ComponentEntry entry = (ComponentEntry) item;
                chain.append(entry.getComponentName()).append("->").append(entry.getComponentId());
            } else {
                chain.append(item);
            }
        }
        return chain.toString();
    }

    public static String describe(List<ComponentEntry> entries) {
        return String.valueOf(entries);
    }

    public static void appendTo(MetricNode node, List<ComponentEntry> entries) {
        for (ComponentEntry entry : entries) {
            node.addSegment(entry.getComponentId());
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ComponentEntry)) {
            return false;
        }
        ComponentEntry entry = (ComponentEntry) other;
        return eq(componentName, entry.componentName) && eq(componentId, entry.componentId)
                && exitPointType == entry.exitPointType && eq(exitPointValue, entry.exitPointValue);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int hash = componentName != null ? componentName.hashCode() : 0;
        hash = 31 * hash + (componentId != null ? componentId.hashCode() : 0);
        hash = 31 * hash + (exitPointType != null ? exitPointType.hashCode() : 0);
        return 31 * hash + (exitPointValue != null ? exitPointValue.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "[" + componentName + "->" + componentId + ", " + exitPointType
                + (exitPointValue != null ? ", " + exitPointValue : "") + "]";
    }
}
