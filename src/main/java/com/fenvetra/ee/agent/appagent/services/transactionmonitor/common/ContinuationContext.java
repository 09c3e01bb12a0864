package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Map;

/**
 * An incoming call that may continue a transaction of another tier: the
 * correlation header it carries, found among its arguments (a header map, or
 * an object that answers getHeader(name)).
 */
public class ContinuationContext {
    private final Object invokedObject;
    private final Object[] params;
    private String correlationHeader;
    private boolean resolved;

    public ContinuationContext(Object invokedObject, Object[] params) {
        this.invokedObject = invokedObject;
        this.params = params;
    }

    public String getCorrelationHeader() {
        if (!this.resolved) {
            this.correlationHeader = findHeader();
            this.resolved = true;
        }
        return this.correlationHeader;
    }

    private String findHeader() {
        if (this.params == null) {
            return null;
        }
        for (Object param : this.params) {
            Object header = null;
            if (param instanceof Map) {
                header = ((Map) param).get(HeaderBuilder.CORRELATION_HEADER);
            } else if (param != null && !(param instanceof CharSequence)) {
                try {
                    header = param.getClass().getMethod("getHeader", String.class)
                            .invoke(param, HeaderBuilder.CORRELATION_HEADER);
                } catch (ReflectiveOperationException e) {
                    header = null;
                }
            }
            if (header != null) {
                return header.toString();
            }
        }
        return null;
    }
}
