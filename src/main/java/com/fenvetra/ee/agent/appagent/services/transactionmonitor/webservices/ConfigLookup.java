package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * The data gatherer of a web service binding: attached to the binding and found again from the id of the
 * instrumented method.
 */
public class ConfigLookup {
    public static boolean flowFlag;
    public static boolean enabled;

    private final MethodInvocationDataGathererConfig config;

    public ConfigLookup(MethodInvocationDataGathererConfig config) {
        this.config = config;
    }

    public static MethodInvocationDataGathererConfig lookup(int methodId) {
        InterceptorBinding[] bindings = TransactionMonitorService.getTransactionMonitor().getInterceptorManager()
                .getRegistry().getMethodInterceptors(methodId).getBindings();
        if (bindings != null) {
            for (InterceptorBinding binding : bindings) {
                if (binding.getData() instanceof ConfigLookup) {
                    return ((ConfigLookup) binding.getData()).config;
                }
            }
        }
        return null;
    }

    public static MethodInvocationDataGathererConfig findConfig(int methodId) {
        return lookup(methodId);
    }

    @Override
    public String toString() {
        return String.valueOf(this.config);
    }
}
