package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

public final class UriSegmentNamer {

    private UriSegmentNamer() {
    }

    public static String schemeName(URISegmentScheme scheme) {
        return scheme.name().toLowerCase().replace('_', '-');
    }

    public static URISegmentScheme parseScheme(String value) {
        if (value != null) {
            String normalized = value.trim().replace('-', '_');
            for (URISegmentScheme scheme : URISegmentScheme.values()) {
                if (scheme.name().equalsIgnoreCase(normalized)) {
                    return scheme;
                }
            }
        }
        return URISegmentScheme.FIRST_N_SEGMENTS;
    }
}
