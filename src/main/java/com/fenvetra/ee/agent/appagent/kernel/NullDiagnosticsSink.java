/*
 * Acts as a PostRequest that does nothing. DelegatingRequestFactory returns it from
 * createPostRequest when no delegate is set or when the delegate returns null. Every getter except
 * getControllerContext gives back null, false or 0, and every setter discards its argument, so
 * callers that receive it must handle null maps and collections.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.controller.request.PostRequest;
import com.fenvetra.ee.util.spi.ControllerContext;

import java.util.Collection;
import java.util.Map;

public class NullDiagnosticsSink implements PostRequest{

    @Override
    public String getResponseText() {

        return null;
    }

    @Override
    public StringBuilder describeError(Throwable exception) {

        return null;
    }

    @Override
    public ResponsePiggyBackObject getPiggyBackObject() {

        return null;
    }

    @Override
    public String getStatusText() {

        return null;
    }

    @Override
    public boolean isSuccess() {

        // Always false, so any code that branches on success takes its failure path with this
        // object.
        return false;
    }

    @Override
    public ControllerContext getControllerContext() {

        // The only getter that returns an object: a new EmptyHttpClientResponse on each call, so
        // two calls give two distinct instances.
        return new EmptyHttpClientResponse();
    }

    @Override
    public String getMessage() {

        return null;
    }

    @Override
    public long getTimestamp() {

        // Always zero, not a clock reading.
        return 0;
    }

    /**
     * Discards the node; nothing set on this object is ever read back by its getters.
     */
    @Override
    public void setNode(String node) {


    }

    @Override
    public Map<ApplicationDiagnosticDataType, Map<String, Long>> getDiagnosticDataCounts() {

        return null;
    }

    @Override
    public void setBody(Long[] body) {


    }

    @Override
    public Map<Long, NodeResolutionInfo> getNodeResolutionInfos() {

        return null;
    }

    @Override
    public Collection<BusinessTransaction> getBusinessTransactions() {

        return null;
    }

    @Override
    public Collection<BusinessTransaction> getRegisteredBusinessTransactions() {

        return null;
    }

    @Override
    public Collection<BusinessTransaction> getPendingBusinessTransactions() {

        return null;
    }

    @Override
    public void setApplicationDiagnosticData(Collection<ApplicationDiagnosticData> collection) {


    }

    @Override
    public void setDiagnosticIds(Collection<Long> dice) {


    }

    @Override
    public void setBusinessTransactionIds(long[] btList) {


    }

    @Override
    public Map<String, Object> getProperties() {

        return null;
    }

    @Override
    public void setIds(long[] ids) {


    }

    @Override
    public void setBusinessTransactions(Collection<BusinessTransaction> btlist) {


    }

    @Override
    public void updateBusinessTransactions(Collection<BusinessTransaction> btList) {


    }

    @Override
    public void setUnresolvedBackendCalls(Collection<UnresolvedBackendCallInfo> excessCountedBackendCalls) {


    }

    @Override
    public Collection<UnresolvedBackendCallInfo> getUnresolvedBackendCalls() {

        return null;
    }

    @Override
    public boolean isEnabled() {

        // Always false, matching isSuccess, so this object reports itself as disabled.
        return false;
    }

}
