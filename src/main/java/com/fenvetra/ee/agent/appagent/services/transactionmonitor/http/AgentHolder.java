package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciRuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds the rule set that the HTTP monitor installs for the servlet API: the service method of servlets, the
 * doFilter method of filters and the sendError method of responses.
 */
public final class AgentHolder {

    public static final String SERVLET_CLASS = "javax.servlet.http.HttpServlet";
    public static final String SERVICE_METHOD = "service";
    public static final String FILTER_INTERFACE = "javax.servlet.Filter";
    public static final String FILTER_METHOD = "doFilter";
    public static final String RESPONSE_INTERFACE = "javax.servlet.http.HttpServletResponse";
    public static final String SEND_ERROR_METHOD = "sendError";

    public static final BciRuleSet transactionRecorder = createRuleSet();

    private AgentHolder() {
    }

    private static BciRuleSet createRuleSet() {
        Set<InterceptorBinding> bindings = new LinkedHashSet<InterceptorBinding>();
        bindings.add(new InterceptorBinding(new ClassNameMatcher(SERVLET_CLASS,
                new StringMatch(StringMatchType.EQUALS, SERVICE_METHOD)), HttpServiceInterceptor.class));
        bindings.add(new InterceptorBinding(new ClassInterfaceMatch(FILTER_INTERFACE,
                new StringMatch(StringMatchType.EQUALS, FILTER_METHOD)), HttpFilterInterceptor.class));
        bindings.add(new InterceptorBinding(new ClassInterfaceMatch(RESPONSE_INTERFACE,
                new StringMatch(StringMatchType.EQUALS, SEND_ERROR_METHOD)), HttpErrorInterceptor.class));
        return new BciRuleSet("http-servlet", bindings);
    }
}
