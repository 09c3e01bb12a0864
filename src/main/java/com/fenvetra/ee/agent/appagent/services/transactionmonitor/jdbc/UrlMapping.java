package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * A configured mapping of a database URL to the name under which its calls are reported.
 */
public class UrlMapping {

    private final String url;
    private final String mappedName;

    public UrlMapping(String url, String mappedName) {
        this.url = url;
        this.mappedName = mappedName;
    }

    public String getMappedName() {
        return mappedName;
    }
}
