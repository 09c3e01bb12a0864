/*
 * Presents an arbitrary request object as an HTTP request for the transaction monitor. Header and
 * URI lookups go through the AgentAccessors accessor given to the superclass. Resource name,
 * port-based status, content length and host come from TransactionMonitorHelper. The host serves
 * as the request name and is cached in cachedUrl after the first lookup.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServletRequestInfo
        extends HttpRequestBase {
    private static final Logger LOGGER;

    static {
        // Decodes the obfuscated logger name.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mode = i % 5;
            chars[i] = (char)(chars[i] ^ (mode == 0 ? 74 : (mode == 1 ? 119 : (mode == 2 ? 99 : (mode == 3 ? 112 : 64)))));
        }
        LOGGER = Logger.getLogger(new String(chars).intern());
    }

    public ServletRequestInfo() {
        // The accessor handed to the superclass is the inherited accessor used by getHeader and
        // getRequestUri.
        super(AgentAccessors.getInstance());
    }

    @Override
    public HttpRequestInfo initialize(Object request, Object servlet, String entryPointName) {
        // The servlet argument is ignored. The request must be non-null because the class-name
        // getters dereference it.
        this.request = request;
        this.label = entryPointName;
        return this;
    }

    @Override
    public String getSimpleClassName() {
        return this.request.getClass().getSimpleName();
    }

    @Override
    public String getClassName() {
        return this.request.getClass().getName();
    }

    @Override
    public String getHeader(String headerName) {
        return accessor.getHeader(this.request, headerName);
    }

    @Override
    public String getRequestUri() {
        return accessor.getRequestUri(this.request);
    }

    @Override
    public String getQueryString() {
        return null;
    }

    @Override
    public String getResourceName() {
        // Uses the helper, not the accessor that getRequestUri uses, so the two may differ for the
        // same request.
        return TransactionMonitorHelper.getRequestUri(LOGGER, this.request);
    }

    @Override
    public int getResponseStatus() {
        return TransactionMonitorHelper.getRequestPort(LOGGER, this.request);
    }

    @Override
    public int getResponseSize() {
        return TransactionMonitorHelper.getContentLength(LOGGER, this.request);
    }

    @Override
    public String getRequestName() {
        // A null host is never cached, so the helper is called again on each call until it returns
        // a value.
        if (this.cachedUrl == null) {
            this.cachedUrl = TransactionMonitorHelper.getRequestHost(LOGGER, this.request);
        }
        return this.cachedUrl;
    }


    @Override
    public String[] getValues(String headerName) {
        return super.getValues(headerName);
    }
}
