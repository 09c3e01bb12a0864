package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Falls back to the name that the invoked service object carries when the request names no operation; the name
 * is read once.
 */
class OperationNameResolver {
    private final WebServiceTargetNameReader reader;
    private volatile String resolved;

    OperationNameResolver(WebServiceTargetNameReader reader) {
        this.reader = reader;
    }

    String resolve() {
        String name = this.resolved;
        if (name == null) {
            name = this.reader.getTargetValue();
            this.resolved = name;
        }
        return name;
    }
}
