package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.UrlMapping;

/**
 * Looks up the name under which the calls to a database URL are reported,
 * from the monitor's "jdbc-url-mappings" property: comma separated
 * url=name pairs.
 */
public final class UrlMappingRegistry {
    static final String MAPPINGS_PROPERTY = "jdbc-url-mappings";

    private UrlMappingRegistry() {
    }

    public static UrlMapping lookup(String url) {
        TransactionMonitor monitor = TransactionMonitor.getInstance();
        if (url == null || monitor == null) {
            return null;
        }
        for (String entry : monitor.getStringArrayProperty(MAPPINGS_PROPERTY)) {
            int separator = entry.lastIndexOf('=');
            if (separator > 0 && separator < entry.length() - 1
                    && url.equals(entry.substring(0, separator).trim())) {
                return new UrlMapping(url, entry.substring(separator + 1).trim());
            }
        }
        return null;
    }
}
