package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

public final class UriSuffixSchemeResolver {

    private UriSuffixSchemeResolver() {
    }

    public static URISuffixScheme parse(String value) {
        if (value != null) {
            String normalized = value.trim().replace('-', '_');
            for (URISuffixScheme scheme : URISuffixScheme.values()) {
                if (scheme.name().equalsIgnoreCase(normalized)) {
                    return scheme;
                }
            }
        }
        return URISuffixScheme.NONE;
    }
}
