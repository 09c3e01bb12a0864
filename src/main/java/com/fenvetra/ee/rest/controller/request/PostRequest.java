package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.util.spi.ControllerContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface PostRequest extends ServerRequest {
    String getResponseText();

    StringBuilder describeError(Throwable exception);

    String getStatusText();

    boolean isSuccess();

    ControllerContext getControllerContext();

    String getMessage();

    long getTimestamp();

    void setNode(String node);

    Map<ApplicationDiagnosticDataType, Map<String, Long>> getDiagnosticDataCounts();

    void setBody(Long[] body);

    Map<Long, NodeResolutionInfo> getNodeResolutionInfos();

    Collection<BusinessTransaction> getBusinessTransactions();

    Collection<BusinessTransaction> getRegisteredBusinessTransactions();

    Collection<BusinessTransaction> getPendingBusinessTransactions();

    void setApplicationDiagnosticData(Collection<ApplicationDiagnosticData> data);

    void setDiagnosticIds(Collection<Long> ids);

    void setBusinessTransactionIds(long[] ids);

    Map<String, Object> getProperties();

    void setIds(long[] ids);

    void setBusinessTransactions(Collection<BusinessTransaction> businessTransactions);

    void updateBusinessTransactions(Collection<BusinessTransaction> businessTransactions);

    void setUnresolvedBackendCalls(Collection<UnresolvedBackendCallInfo> calls);

    Collection<UnresolvedBackendCallInfo> getUnresolvedBackendCalls();

    boolean isEnabled();

    default void setNodeId(String nodeId) {
        setNode(nodeId);
    }

    default void setBtIds(long[] btIds) {
        setBusinessTransactionIds(btIds);
    }

    @SuppressWarnings("unchecked")
    default void setUnresolvedCalls(List unresolvedCalls) {
        setUnresolvedBackendCalls(unresolvedCalls);
    }

    default void setRegisteredIds(Collection registeredIds) {
        long[] ids = new long[registeredIds.size()];
        int i = 0;
        for (Object id : registeredIds) {
            ids[i++] = ((Number) id).longValue();
        }
        setIds(ids);
    }

    default boolean hasChanges() {
        Collection<BusinessTransaction> registered = getRegisteredBusinessTransactions();
        return registered != null && !registered.isEmpty();
    }

    default Collection<BusinessTransaction> getDiscovered() {
        return getRegisteredBusinessTransactions();
    }

    default Collection<BusinessTransaction> getDisabled() {
        return null;
    }

    default Collection<BusinessTransaction> getIgnored() {
        return null;
    }

    default Collection getUnresolvedCalls() {
        return getUnresolvedBackendCalls();
    }

    default String toPayload() {
        return getResponseText();
    }
}
