/*
 * Interceptor that does no work at method entry and all of it at method exit. On exit it returns
 * early when a present account profile has data collectors disabled. Otherwise it takes the
 * current transaction from the monitor's interception context and forwards the exit to it while it
 * is recording. When the config is enabled and the transaction is tracked, it also dispatches the
 * exit to one shared MethodEndHandler. Name, description, log fragments and the logger name are
 * decoded once at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMonitorInterceptor2 extends AbstractBciInterceptor {
    public static final String NAME;
    private static final String DESCRIPTION;
    /**
     * One handler instance serves every dispatch from every call.
     */
    public static final MethodEndHandler handler;
    private static Logger log;
    private static final String[] strings;

    static {
        String[] values = new String[2];
        NAME = decodeString(xorChars(""));
        DESCRIPTION = decodeString(xorChars(""));
        values[0] = decodeString(xorChars(""));
        values[1] = decodeString(xorChars(""));
        strings = values;
        handler = new MethodEndHandler();
        log = Logger.getLogger(decodeString(xorChars("")));
    }

    @Override
    public Object onMethodBegin(Object target, String className, String methodName, Object[] args, int state) {
        // Returns null, and onMethodEnd never reads the beginState it receives.
        return null;
    }

    @Override
    public void onMethodEnd(Object beginState, Object target, String className, String methodName,
                            Object[] args, Throwable thrown, Object returnValue, int state) {
        // A null profile does not skip collection; only a present profile with collectors disabled
        // returns early.
        AccountProfile profile = AgentKernel.getInstance().getAccountProfile();
        if (profile != null && !profile.isDataCollectorsEnabled()) {
            return;
        }

        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        InterceptionContext context = monitor.getInterceptionContext();
        TransactionContext2 transactionContext = context.getCurrentTransaction();
        // Without a current transaction nothing is recorded or dispatched.
        if (transactionContext == null) {
            return;
        }

        // Recording and dispatch are independent: a tracked transaction that is not recording is
        // still dispatched, and an untracked one that is recording only gets onMethodEnd.
        if (transactionContext.isRecording()) {
            transactionContext.onMethodEnd(target, className, methodName, args, thrown, returnValue, state);
        }

        if (log.isDebugEnabled()) {
            // strings[1] prefixes the enabled flag and strings[0] prefixes the tracked result, so
            // isTracked runs twice when debug is on.
            log.debug(strings[1] + context.getConfig().isEnabled() + strings[0] + monitor.isTracked(transactionContext));
        }

        // The enabled check comes first, and && skips isTracked when it is false.
        if (context.getConfig().isEnabled() && monitor.isTracked(transactionContext)) {
            MethodEndDispatcher.dispatch(handler, target, className, methodName, args, thrown, returnValue, state);
        }
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public int getInterceptorId() {
        // The ID comes from the registry at each call, not from a constant.
        return FastInterceptorClassRegistry.getMonitorInterceptorId();
    }

    // Single-character strings get an extra mask before the positional XOR decode.
    private static char[] xorChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 9;
        }

        return cs;
    }

    // Reverses the positional XOR masking applied to stored strings.
    private static String decodeString(char[] cs) {
        int length = cs.length;
        char[] cs1 = cs;

        // Keys cycle every five positions (57, 70, 39, 108, 9).
        for (int i = 0; (length = length) > i; i++) {
            char[] cs2 = cs1;
            int i1 = i;
            char c = cs2[i1];
            int i2;
            switch (i % 5) {
                case 0:
                    i2 = 57;
                    break;
                case 1:
                    i2 = 70;
                    break;
                case 2:
                    i2 = 39;
                    break;
                case 3:
                    i2 = 108;
                    break;
                default:
                    i2 = 9;
            }

            cs2[i1] = (char) (c ^ i2);
        }

        return new String(cs1).intern();
    }
}
