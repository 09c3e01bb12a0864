package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import java.net.URI;
import java.net.URL;

public final class HttpExitCallFactory {

    private HttpExitCallFactory() {
    }

    public static HttpExitCall fromUrl(URL url) {
        if (url == null) {
            return null;
        }
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        return new HttpExitCall(url.getProtocol(), url.getHost(), port, url.getPath(), url.getQuery());
    }

    public static HttpExitCall createFromUrl(URL url) {
        return fromUrl(url);
    }

    public static HttpExitCall fromUri(URI uri) {
        if (uri == null) {
            return null;
        }
        int port = uri.getPort();
        if (port == -1 && uri.getScheme() != null) {
            port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }
        return new HttpExitCall(uri.getScheme(), uri.getHost(), port, uri.getPath(), uri.getQuery());
    }
}
