package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISegmentScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.UriSegmentNamer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.UriTemplateConfig;
import com.fenvetra.ee.util.string.StringUtil;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.Map;

/**
 * Takes the configured first or last segments of a request URI.
 */
public final class ParameterValueResolver {

    private ParameterValueResolver() {
    }

    public static String resolve(String uri, Map<String, String> configValues) {
        if (uri == null) {
            return null;
        }
        int count = StringUtils.getInt(configValues.get(UriTemplateConfig.getSegmentCountKey()), 0);
        if (count <= 0) {
            return uri;
        }
        URISegmentScheme scheme = UriSegmentNamer.parseScheme(configValues.get(UriTemplateConfig.getSegmentSchemeKey()));
        return scheme == URISegmentScheme.LAST_N_SEGMENTS
                ? StringUtil.lastSegments(uri, count) : StringUtil.firstSegments(uri, count);
    }
}
