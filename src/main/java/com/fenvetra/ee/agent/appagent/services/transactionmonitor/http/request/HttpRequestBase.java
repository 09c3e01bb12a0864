package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import java.util.ArrayList;
import java.util.List;

/**
 * Request info of the entry points that are not plain servlets: the subclasses read the request their own way
 * and override the getters that they can answer.
 */
public class HttpRequestBase extends HttpRequestInfo {

    public static final String SOAP_ACTION_HEADER = "SOAPAction";

    protected Object source;
    protected Object requestObject;
    protected String cachedValue;

    public HttpRequestBase() {
        super();
    }

    protected HttpRequestBase(RequestInfoSource source) {
        super(source);
    }

    public void init(Object source, Object target, String label) {
        this.source = source;
        initialize(source, target, label);
    }

    @Override
    public void reset() {
        this.source = null;
        this.requestObject = null;
        this.cachedValue = null;
        super.reset();
    }

    public int getContentLength() {
        return getLength();
    }

    public String getResourceName() {
        return getUrl();
    }

    public int getResponseStatus() {
        return getPort();
    }

    public int getResponseSize() {
        return getContentLength();
    }

    public String getRequestQuery() {
        return getQueryString();
    }

    public String getEndpoint() {
        return getUrl();
    }

    public List<String> getHeaderNames() {
        List<String> names = new ArrayList<String>();
        List<CookieEntry> headers = getHeaders();
        if (headers != null) {
            for (CookieEntry header : headers) {
                names.add(header.getName());
            }
        }
        return names;
    }

    public String getSoapActionValue() {
        String action = getHeader(SOAP_ACTION_HEADER);
        return action != null ? action.replace("\"", "") : null;
    }

    public String getSoapActionHeader() {
        return getHeader(SOAP_ACTION_HEADER);
    }

    public String getOperation() {
        String action = getSoapActionValue();
        if (action == null || action.length() == 0) {
            return getMethodName();
        }
        return action.substring(Math.max(action.lastIndexOf('/'), action.lastIndexOf('#')) + 1);
    }

    public String getCachedValue() {
        if (this.cachedValue == null) {
            this.cachedValue = getUrl();
        }
        return this.cachedValue;
    }

    public String getRemoteAddress() {
        return getRemoteAddr();
    }

    public String getRemoteHost() {
        return getRemoteAddr();
    }

    public int getServerPort() {
        return getPort();
    }

    public int getRemotePort() {
        return -1;
    }
}
