/*
 * Entry interceptor for Spring Integration message handling that starts a business transaction
 * only on a thread that has none. When ClassLookup.getInvokedName finds a name in the parameters,
 * that name is applied to the transaction. The superclass begin state is then wrapped together
 * with whether naming succeeded. Without a name it falls back to plain POJO entry, gated by
 * isPojoEntryEnabled. Any Throwable from the begin path is logged and swallowed, and null is
 * returned. shouldTrace lets the Spring bean entry point take precedence when that entry point is
 * enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractInterceptor;
import com.fenvetra.ee.agent.util.ResultWrapper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SpringIntegrationMessageHandlerInterceptor
        extends AbstractInterceptor {
    private static final Logger logger;
    private final AgentContext transactionMonitor;
    /**
     * PojoTransactionDetector returned by getMonitorStrategy for the superclass to use.
     */
    private final BTLookup monitorStrategy;
    private static final String name;
    private static final String description;
    private static final int interceptorId;
    private static final String[] decodedStrings;

    public SpringIntegrationMessageHandlerInterceptor() {
        // Binds to the shared monitor from TransactionMonitorService.
        this(TransactionMonitorService.getTransactionMonitor());
    }

    /**
     * The same monitor feeds both the detector and the naming and context checks.
     */
    public SpringIntegrationMessageHandlerInterceptor(TransactionMonitor transactionMonitor) {
        this.monitorStrategy = new PojoTransactionDetector(transactionMonitor);
        this.transactionMonitor = transactionMonitor;
    }

    @Override
    public Object onMethodBegin(Object object, String className, String methodName, Object[] parameters, int methodId) {
        try {
            String invokedName = ClassLookup.getInvokedName(parameters);
            if (logger.isDebugEnabled()) {
                logger.debug((Object)(decodedStrings[1] + invokedName));
            }
            if (null != invokedName) {
                // An already active transaction is left untouched and null is returned.
                if (this.transactionMonitor.getCurrentTransactionContext() == null) {
                    boolean nameApplied = this.transactionMonitor.applyTransactionName(invokedName);
                    // The name is applied before super.onMethodBegin runs, and nameApplied travels
                    // with the wrapped state.
                    return ResultWrapper.wrap(super.onMethodBegin(object, className, methodName, parameters, methodId), nameApplied);
                }
                return null;
            }
            // Without a name, entry needs POJO entry enabled and no active transaction.
            if (!this.transactionMonitor.isPojoEntryEnabled() || this.transactionMonitor.getCurrentTransactionContext() != null) {
                return null;
            }
            return super.onMethodBegin(object, className, methodName, parameters, methodId);
        }
        catch (Throwable throwable) {
            logger.error((Object)decodedStrings[0], throwable);
            return null;
        }
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    protected BTLookup getMonitorStrategy() {
        return this.monitorStrategy;
    }

    @Override
    protected boolean shouldTrace() {
        boolean traceEnabled = this.transactionMonitor.isPojoEntryEnabled();
        if (traceEnabled) {
            EntryPointConfigurator springBeanEntryPoint = TransactionMonitorService.getEntryPointDemarcator(TransactionEntryPointType.SPRING_BEAN);
            if (springBeanEntryPoint != null) {
                traceEnabled = !springBeanEntryPoint.isEnabled();
            }
        }
        return traceEnabled;
    }

    @Override
    public int getPriority() {
        return super.getPriority() + 1;
    }

    /**
     * A one-character input is XORed once before the positional decode.
     */
    private static char[] toXorChars(String string) {
        char[] cArray = string.toCharArray();
        if (cArray.length == 1) {
            cArray[0] = (char)(cArray[0] ^ 0x45);
        }
        return cArray;
    }

    /**
     * XORs each char in place with one of five keys by index mod 5, then interns the result.
     */
    private static String xorDecode(char[] cArray) {
        int n2 = cArray.length;
        int n3 = 0;
        while (n2 > n3) {
            int n4;
            switch (n3 % 5) {
                case 0: {
                    n4 = 13;
                    break;
                }
                case 1: {
                    n4 = 31;
                    break;
                }
                case 2: {
                    n4 = 93;
                    break;
                }
                case 3: {
                    n4 = 95;
                    break;
                }
                default: {
                    n4 = 69;
                }
            }
            cArray[n3] = (char)(cArray[n3] ^ n4);
            ++n3;
        }
        return new String(cArray).intern();
    }

    static {
        // Messages, name, description, logger and id are fixed once, at class load.
        String[] objectArray = new String[2];
        objectArray[1] = SpringIntegrationMessageHandlerInterceptor.xorDecode(SpringIntegrationMessageHandlerInterceptor.toXorChars(""));
        objectArray[0] = SpringIntegrationMessageHandlerInterceptor.xorDecode(SpringIntegrationMessageHandlerInterceptor.toXorChars(""));
        decodedStrings = objectArray;
        name = SpringIntegrationMessageHandlerInterceptor.xorDecode(SpringIntegrationMessageHandlerInterceptor.toXorChars(""));
        description = SpringIntegrationMessageHandlerInterceptor.xorDecode(SpringIntegrationMessageHandlerInterceptor.toXorChars(""));
        logger = Logger.getLogger((String)SpringIntegrationMessageHandlerInterceptor.xorDecode(SpringIntegrationMessageHandlerInterceptor.toXorChars("")));
        interceptorId = FastInterceptorClassRegistry.Id.SpringIntegrationMessageHandlerEntryInterceptor.ordinal();
    }
}
