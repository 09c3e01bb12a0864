/*
 * Web service entry-point interceptor that runs the inherited begin and end transaction handling
 * only while the transaction monitor's configuration is enabled. Its interceptor id comes from the
 * ordinal of a registry enum constant. createHandler returns one static factory instance every
 * time it is called. The name and description are fixed strings set at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;

public class JBossWsInterceptor extends AbstractWebServiceEntryPoint {
    /**
     * Derived from an enum position, so it follows the declaration order of the registry's Id
     * constants.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.JBossWSServiceInterceptor.ordinal();
    /**
     * Shared across all instances; createHandler returns this same object each time.
     */
    private static JBossWsInterceptorFactory stateFactory = new JBossWsInterceptorFactory();
    private static final String name;
    private static final String description;
    public static boolean flag;
    public static boolean enabled3;

    @Override
    public Object beginTransaction(
            final Object invoked,
            final String className,
            final String methodName,
            final Object[] params,
            final int methodId) {

        // nothing is intercepted while the monitor's configuration is disabled
        if (!TransactionMonitorService.getTransactionMonitor().getConfig().isEnabled()) {
            return null;
        }

        return super.beginTransaction(invoked, className, methodName, params, methodId);
    }

    @Override
    public void endTransaction(
            final Object invoked,
            final Object state,
            final String className,
            final String methodName,
            final Object[] params,
            final Throwable thrown,
            final Object returnValue,
            final int methodId) {

        // The flag is read again here instead of being remembered from beginTransaction, so if it
        // reads disabled at the end, the inherited end handling is skipped even when begin ran.
        if (!TransactionMonitorService.getTransactionMonitor().getConfig().isEnabled()) {
            return;
        }

        super.endTransaction(invoked, state, className, methodName, params, thrown, returnValue, methodId);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected InterceptorFactory createHandler() {
        return stateFactory;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    static {
        final char[] decodedchars = "".toCharArray();
        final int c = decodedchars.length;
        for (int i = 0; c > i; i++) {
            decodedchars[i] = (char) (decodedchars[i] ^ (i % 5 == 0 ? 84 : i % 5 == 1 ? 121 : i % 5 == 2 ? 38 : i % 5 == 3 ? 38 : 112));
        }
        name = new String(decodedchars).intern();
    }

    static {
        final char[] decodedchars = "".toCharArray();
        final int c = decodedchars.length;
        for (int i = 0; c > i; i++) {
            decodedchars[i] = (char) (decodedchars[i] ^ (i % 5 == 0 ? 84 : i % 5 == 1 ? 121 : i % 5 == 2 ? 38 : i % 5 == 3 ? 38 : 112));
        }
        description = new String(decodedchars).intern();
    }

}
