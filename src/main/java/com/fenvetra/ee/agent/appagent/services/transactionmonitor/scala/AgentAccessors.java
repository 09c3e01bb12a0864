package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.CookieEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestInfoSource;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a Play framework request by reflection for the request info of Scala entry points.
 */
public final class AgentAccessors implements RequestInfoSource {
    private static final AgentAccessors INSTANCE = new AgentAccessors();

    private AgentAccessors() {
    }

    public static AgentAccessors getInstance() {
        return INSTANCE;
    }

    private static Logger log() {
        return TransactionMonitorHelper.getLogger();
    }

    public String getRawTarget(Object target) {
        return TransactionMonitorHelper.getRequestTarget(log(), target);
    }

    public String getTargetName(Object target) {
        return target == null ? null : target.getClass().getName();
    }

    public String getTargetShortName(Object target) {
        return target == null ? null : target.getClass().getSimpleName();
    }

    public String getType(Object request) {
        return request.getClass().getName();
    }

    public String getUrl(Object request) {
        return TransactionMonitorHelper.getRequestTarget(log(), request);
    }

    public String getRequestUri(Object request) {
        return TransactionMonitorHelper.getRequestUri(log(), request);
    }

    public String getServerName(Object request) {
        return TransactionMonitorHelper.getRequestHost(log(), request);
    }

    public String getQueryString(Object request) {
        return TransactionMonitorHelper.getRequestQuery(log(), request);
    }

    public String getRemoteAddr(Object request) {
        return null;
    }

    public String getSessionId(Object request) {
        return TransactionMonitorHelper.getMatchedValue(log(), request);
    }

    public int getPort(Object request) {
        return TransactionMonitorHelper.getRequestPort(log(), request);
    }

    public int getLength(Object request) {
        return TransactionMonitorHelper.getContentLength(log(), request);
    }

    public String[] getValues(Object request, String name) {
        return TransactionMonitorHelper.getHeaderValues(log(), request, name);
    }

    public Map<String, String[]> getValueMap(Object request) {
        return Collections.emptyMap();
    }

    public String getAuthType(Object request) {
        return null;
    }

    public String getMethodName(Object request) {
        return TransactionMonitorHelper.getRequestMethod(log(), request);
    }

    public String getSessionKey(Object request) {
        return getSessionId(request);
    }

    public String getLocale(Object request) {
        return null;
    }

    public String getScheme(Object request) {
        String url = getUrl(request);
        int separator = url == null ? -1 : url.indexOf("://");
        return separator > 0 ? url.substring(0, separator) : "http";
    }

    public List<CookieEntry> getHeaders(Object request) {
        return TransactionMonitorHelper.getRequestList(log(), request);
    }

    public String getHeader(Object request, String name) {
        String[] values = getValues(request, name);
        return values == null || values.length == 0 ? null : values[0];
    }

    public String getParameter(Object request, String name) {
        return null;
    }

    public Enumeration<String> getHeaderEnumeration(Object request, String name) {
        String[] values = getValues(request, name);
        return Collections.enumeration(values == null ? Collections.<String>emptyList() : Arrays.asList(values));
    }

    public List<String> getCookieNames(Object request) {
        return TransactionMonitorHelper.getNames(log(), request);
    }

    public String getCookie(Object request, String name) {
        return TransactionMonitorHelper.getFieldValue(log(), request, name);
    }

    public String getAttributeValue(Object request, String name) {
        return null;
    }

    public String getCookieValue(Object request, String name) {
        return getCookie(request, name);
    }

    public Enumeration<String> getAllHeaderNames(Object request) {
        return Collections.enumeration(getNames(request));
    }

    public Set<String> getNames(Object request) {
        return TransactionMonitorHelper.getHeaderNames(log(), request);
    }

    public void setAttribute(Object request, String name, Object value) {
        if (value instanceof String) {
            TransactionMonitorHelper.injectValue(log(), request, (String) value);
        }
    }
}
