package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RequestInfoSource {

    String getRawTarget(Object target);

    String getTargetName(Object target);

    String getTargetShortName(Object target);

    String getType(Object request);

    String getUrl(Object request);

    String getRequestUri(Object request);

    String getServerName(Object request);

    String getQueryString(Object request);

    String getRemoteAddr(Object request);

    String getSessionId(Object request);

    int getPort(Object request);

    int getLength(Object request);

    String[] getValues(Object request, String name);

    Map<String, String[]> getValueMap(Object request);

    String getAuthType(Object request);

    String getMethodName(Object request);

    String getSessionKey(Object request);

    String getLocale(Object request);

    String getScheme(Object request);

    List<CookieEntry> getHeaders(Object request);

    String getHeader(Object request, String name);

    String getParameter(Object request, String name);

    Enumeration<String> getHeaderEnumeration(Object request, String name);

    List<String> getCookieNames(Object request);

    String getCookie(Object request, String name);

    String getAttributeValue(Object request, String name);

    String getCookieValue(Object request, String name);

    Enumeration<String> getAllHeaderNames(Object request);

    Set<String> getNames(Object request);

    void setAttribute(Object request, String name, Object value);
}
