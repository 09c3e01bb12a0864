package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.CookieEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestInfoSource;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads a Play framework request by reflection for the request info of Scala entry points.
 */
public final class AgentAccessors implements RequestInfoSource {
    private static final AgentAccessors INSTANCE = new AgentAccessors();
    private static final String REMOTE_ADDRESS = "remoteAddress";
    private static final String AUTHORIZATION = "Authorization";
    private static final String ACCEPT_LANGUAGE = "Accept-Language";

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
        if (request == null) {
            return null;
        }
        try {
            Object address = request.getClass().getMethod(REMOTE_ADDRESS).invoke(request);
            return address == null ? null : address.toString();
        } catch (Exception e) {
            if (log().isDebugEnabled()) {
                log().debug("No remote address on " + request.getClass().getName(), e);
            }
            return null;
        }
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
        return parseQuery(getQueryString(request));
    }

    public String getAuthType(Object request) {
        String authorization = getHeader(request, AUTHORIZATION);
        if (authorization == null || authorization.trim().isEmpty()) {
            return null;
        }
        String scheme = authorization.trim();
        int space = scheme.indexOf(' ');
        return (space < 0 ? scheme : scheme.substring(0, space)).toUpperCase(Locale.ENGLISH);
    }

    public String getMethodName(Object request) {
        return TransactionMonitorHelper.getRequestMethod(log(), request);
    }

    public String getSessionKey(Object request) {
        return getSessionId(request);
    }

    public String getLocale(Object request) {
        return toLocale(getHeader(request, ACCEPT_LANGUAGE));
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
        String[] values = getValueMap(request).get(name);
        return values == null || values.length == 0 ? null : values[0];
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
        return TransactionMonitorHelper.getFieldValue(log(), request, name);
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

    static Map<String, String[]> parseQuery(String query) {
        if (query == null || query.isEmpty() || "null".equals(query)) {
            return Collections.emptyMap();
        }
        Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            List<String> list = values.get(name);
            if (list == null) {
                list = new ArrayList<String>();
                values.put(name, list);
            }
            list.add(value);
        }
        Map<String, String[]> result = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
        }
        return result;
    }

    static String toLocale(String acceptLanguage) {
        if (acceptLanguage == null) {
            return null;
        }
        String best = null;
        double bestWeight = 0;
        for (String range : acceptLanguage.split(",")) {
            String[] parts = range.trim().split(";");
            double weight = 1;
            for (int i = 1; i < parts.length; i++) {
                String param = parts[i].trim();
                if (param.startsWith("q=")) {
                    try {
                        weight = Double.parseDouble(param.substring(2));
                    } catch (NumberFormatException e) {
                        weight = 0;
                    }
                }
            }
            String tag = parts[0].trim();
            if (!tag.isEmpty() && !"*".equals(tag) && weight > bestWeight) {
                best = tag;
                bestWeight = weight;
            }
        }
        return best == null ? null : Locale.forLanguageTag(best).toString();
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
