package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.agent.util.BooleanFlag;
import com.fenvetra.ee.util.string.StringUtil;

import java.util.Map;

/**
 * Names a servlet request after its URI: the first two segments unless a naming scheme already chose the
 * segments.
 */
public class ServletNameResolver {
    private static final int DEFAULT_SEGMENTS = 2;

    private final AgentContext agentContext;

    public ServletNameResolver(AgentContext agentContext) {
        this.agentContext = agentContext;
    }

    public String resolve(HttpRequestInfo request, String uri, boolean defaultNaming, Map<String, String> properties,
                          BooleanFlag excluded) {
        if (StringUtil.isEmpty(uri)) {
            return null;
        }
        return defaultNaming ? StringUtil.firstSegments(uri, DEFAULT_SEGMENTS) : uri;
    }

    public String resolveName(HttpRequestInfo request, String applicationName, boolean defaultNaming,
                              Map<String, String> properties, BooleanFlag overflow) {
        return resolve(request, request.getUrl(), defaultNaming, properties, overflow);
    }
}
