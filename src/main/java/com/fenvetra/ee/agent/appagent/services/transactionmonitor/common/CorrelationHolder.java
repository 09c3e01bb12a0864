package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The correlation of a call that came in from another tier or application:
 * where it came from, the exit point it was made through, and the business
 * transaction it continues here. While the entry interceptor runs it also
 * wraps that interceptor's own context.
 */
public class CorrelationHolder implements ProxyWrapper {
    private final String originAppId;
    private final String correlationIds;
    private final TransactionExitPointType exitPointType;
    private final String exitPointUrl;
    private final String originComponent;
    private final String originTransaction;
    private final String componentId;
    private final CrossAppBreadCrumb.CallType callType;
    private volatile String correlationId;
    private volatile Object context;

    public CorrelationHolder(String originAppId, String correlationIds, TransactionExitPointType exitPointType,
                             String exitPointUrl, String originComponent, String originTransaction,
                             String componentId, CrossAppBreadCrumb.CallType callType) {
        this.originAppId = originAppId;
        this.correlationIds = correlationIds;
        this.exitPointType = exitPointType;
        this.exitPointUrl = exitPointUrl;
        this.originComponent = originComponent;
        this.originTransaction = originTransaction;
        this.componentId = componentId;
        this.callType = callType;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public Object unwrap() {
        return this.context;
    }

    @Override
    public String toString() {
        return "CorrelationHolder[app=" + this.originAppId + ", via=" + this.exitPointType + " " + this.exitPointUrl
                + ", from=" + this.originComponent + "/" + this.originTransaction + ", to=" + this.componentId
                + ", " + this.callType + ", ids=" + this.correlationIds + ", bt=" + this.correlationId + "]";
    }
}
