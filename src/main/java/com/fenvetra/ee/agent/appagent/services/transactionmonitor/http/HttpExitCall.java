package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import java.net.URL;

public class HttpExitCall {
    private final String protocol;
    private final String host;
    private final int port;
    private final Object target;
    private final String query;

    public HttpExitCall(String protocol, String host, int port, Object target, String query) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.target = target;
        this.query = query;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public String getQuery() {
        return this.query;
    }

    public String getPath() {
        if (this.target instanceof URL) {
            return ((URL) this.target).getPath();
        }
        if (this.target instanceof String) {
            return (String) this.target;
        }
        return "";
    }

    public String getUrl() {
        StringBuilder url = new StringBuilder();
        if (this.protocol != null && this.protocol.length() > 0) {
            url.append(this.protocol).append("://");
        }
        if (this.host != null) {
            url.append(this.host);
        }
        if (this.port > 0) {
            url.append(':').append(this.port);
        }
        String path = getPath();
        if (path.length() > 0 && path.charAt(0) != '/') {
            url.append('/');
        }
        url.append(path);
        return url.toString();
    }

    public String getLabel() {
        return this.port > 0 ? this.host + ':' + this.port : this.host;
    }

    public String getRootPath() {
        String path = getPath();
        int start = path.startsWith("/") ? 1 : 0;
        int end = path.indexOf('/', start);
        return end < 0 ? path : path.substring(0, end);
    }

    public String getSuffix() {
        String path = getPath();
        String root = getRootPath();
        return path.length() > root.length() ? path.substring(root.length()) : "";
    }

    public String getQualifier() {
        return this.query;
    }

    public String getDetailString() {
        String url = getUrl();
        return this.query != null && this.query.length() > 0 ? url + '?' + this.query : url;
    }

    public String describe() {
        return toString();
    }

    @Override
    public String toString() {
        return getDetailString();
    }
}
