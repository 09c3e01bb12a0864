package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractInterceptContext;

import java.util.List;

/**
 * Request info of an HTTP server that is not a servlet container: the subclass reads the request of the server
 * reflectively.
 */
public abstract class HttpRequestWrapper extends AbstractInterceptContext {

    public abstract String getSimpleName();

    public abstract String getClassName();

    public abstract String getFile();

    public abstract String getPath();

    public abstract String getRequestPath();

    public abstract String getHost();

    public abstract int getPort();

    public abstract String getHeader(String name);

    public abstract List<String> getHeaderNames();

    public String getRequestUrl() {
        StringBuilder url = new StringBuilder();
        String host = getHost();
        if (host != null) {
            url.append(host);
            if (getPort() > 0) {
                url.append(':').append(getPort());
            }
        }
        String path = getRequestPath();
        if (path != null) {
            url.append(path);
        }
        return url.toString();
    }
}
