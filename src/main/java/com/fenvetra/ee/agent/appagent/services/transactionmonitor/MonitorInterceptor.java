package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The monitor interceptor as the interceptor registrar binds it; it follows the registrar's
 * enabled setting.
 */
public class MonitorInterceptor extends TransactionMonitorInterceptor2 {
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onMethodEnd(Object beginState, Object target, String className, String methodName, Object[] args,
            Throwable thrown, Object returnValue, int state) {
        if (enabled) {
            super.onMethodEnd(beginState, target, className, methodName, args, thrown, returnValue, state);
        }
    }
}
