/*
 * Marks the thread as inside a web-service entry for the duration of the outermost intercepted
 * call only. onMethodBegin sets the entry flag in the transaction monitor's entry state when it
 * was clear and returns Boolean.TRUE as a token. Calls nested inside return null and leave the
 * flag alone. onMethodEnd acts only on a non-null token, so the flag is cleared once, when the
 * call that set it finishes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;

public class JBossWsEntryInterceptor extends AbstractBciInterceptor {

    /**
     * The ordinal of this interceptor's registry enum entry is its id, so reordering the enum
     * changes getInterceptorId.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.JBossWSEntryInterceptor.ordinal();
    public static int counter = 0;

    @Override
    public Object onMethodBegin(Object invokedObject, String invokedClassName, String methodName, Object[] params, int methodId) {

        // Example: the outer call finds the flag false, sets it and returns TRUE. An inner call
        // during it finds the flag true and returns null, so only the outer call's onMethodEnd
        // clears it.
        if (!TransactionMonitorService.getInstance().getEntryState().isInEntry()) {
            TransactionMonitorService.getInstance().getEntryState().setInEntry(true);
            return Boolean.TRUE;
        }
        return null;
    }


    @Override
    public void onMethodEnd(Object returnValue, Object invokedObject, String invokedClassName, String methodName, Object[] params, Throwable thrownException, Object existingReturnValue, int methodId) {

        // only the call that set the flag in onMethodBegin resets it
        if (returnValue == null)
            return;

        TransactionMonitorService.getInstance().getEntryState().setInEntry(false);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }


    /**
     * These initializers run at class load and pass their literals through decodeString, which is
     * static and therefore callable here.
     */
    private static final String name = decodeString("");

    private static final String description = decodeString("");

    /**
     * Character i is XORed with the key at i % 5 (124, 53, 50, 116, 90 in turn). The work is done
     * on the copy from toCharArray, and the result is interned.
     */
    private static String decodeString(String s) {

        char[] c = s.toCharArray();
        int len = c.length;
        for (int i = 0; len > i; ++i) {
            char xn = c[i];
            int xi;
            switch (i % 5) {
                case 0:
                    xi = 124;
                    break;
                case 1:
                    xi = 53;
                    break;
                case 2:
                    xi = 50;
                    break;
                case 3:
                    xi = 116;
                    break;
                default:
                    xi = 90;
                    break;
            }
            c[i] = (char) (xn ^ xi);
        }
        return new String(c).intern();
    }
}
