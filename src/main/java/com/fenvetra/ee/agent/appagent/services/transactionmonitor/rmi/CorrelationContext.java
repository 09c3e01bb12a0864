package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

/**
 * The correlation string that a remoting server interceptor read from an inbound call, held for the
 * thread until the entry point that the call reaches takes it.
 */
public final class CorrelationContext {
    private static final ThreadLocal<CorrelationContext> CONTEXTS = new ThreadLocal<CorrelationContext>() {
        @Override
        protected CorrelationContext initialValue() {
            return new CorrelationContext();
        }
    };

    private String correlationId;

    private CorrelationContext() {
    }

    public static CorrelationContext getInstance() {
        return CONTEXTS.get();
    }

    public static CorrelationContext current() {
        return CONTEXTS.get();
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public void setCorrelationKey(String correlationKey) {
        this.correlationId = correlationKey;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public String getInboundData() {
        return correlationId;
    }

    public String getValue() {
        String value = correlationId;
        correlationId = null;
        return value;
    }

    public String getTransactionName() {
        return getValue();
    }
}
