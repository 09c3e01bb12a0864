package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.AppAgentKernel;

/**
 * Tells the kernel's transaction monitor listeners, once the application
 * server has finished the intercepted start-up step, that the registrations
 * waiting for the server (MBeans, deferred instrumentation) may proceed.
 */
public class PendingMBeanRegistration extends AMethodInterceptor {

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return "Releases the registrations that wait for the application server";
    }

    @Override
    public void onMethodBegin(MethodExecutionEnvironment environment) {
    }

    @Override
    public void onMethodEnd(MethodExecutionEnvironment environment) {
        if (environment.getThrownException() == null) {
            AppAgentKernel.notifyListeners();
        }
    }
}
