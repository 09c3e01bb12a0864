package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DiscoveryStrategyResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletEntryPointDetector;

public class ServletNamingConfig extends ServletEntryPointDetector implements DiscoveryStrategyResolver {

    public static final String URI_SCHEME = "uri";
    public static final String PARAMETER_SCHEME = "parameter";
    public static final String COOKIE_SCHEME = "cookie";

    private final NamingScheme uriNamer = new ExcludingUriNamer(TransactionMonitorService.getAgentContext());
    private final NamingScheme parameterNamer = new FirstSegmentNamer();
    private final NamingScheme cookieNamer = new EntryMatchNamer();
    private final NamingScheme fallbackNamer = new FallbackNamer();

    public ServletNamingConfig() {
        super(TransactionMonitorService.getAgentContext());
    }

    public NamingScheme resolve(String namingSchemeType) {
        if (URI_SCHEME.equalsIgnoreCase(namingSchemeType)) {
            return this.uriNamer;
        }
        if (PARAMETER_SCHEME.equalsIgnoreCase(namingSchemeType)) {
            return this.parameterNamer;
        }
        if (COOKIE_SCHEME.equalsIgnoreCase(namingSchemeType)) {
            return this.cookieNamer;
        }
        return this.fallbackNamer;
    }

    public boolean isEnabled() {
        return getContext() != null;
    }
}
