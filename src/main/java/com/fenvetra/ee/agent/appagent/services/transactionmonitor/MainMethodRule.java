package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassCandidate;

/**
 * The methods that the entry and exit rules of the service monitor configurer instrument: the
 * static main methods of a program, while the configurer is enabled.
 */
final class MainMethodRule {
    static final String MAIN_METHOD = "main";
    static final String MAIN_DESCRIPTOR = "([Ljava/lang/String;)V";

    private MainMethodRule() {
    }

    static boolean isMainMethod(ClassCandidate candidate) {
        return ServiceMonitorConfigurer.enabled && MAIN_METHOD.equals(candidate.getMethodName())
                && MAIN_DESCRIPTOR.equals(candidate.getDescriptor());
    }
}
