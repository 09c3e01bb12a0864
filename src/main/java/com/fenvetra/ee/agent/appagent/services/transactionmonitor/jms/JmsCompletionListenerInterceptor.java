/*
 * Adds a completion-listener variant of the JMS message-listener interceptor that reuses the
 * parent's request-context building but records its own exit calls. beginTransaction defers to the
 * parent only while the transaction monitor is enabled. onTransactionStarted names the exit from a
 * prefix and the destination name: a queue-specific prefix for queues when DestinationBuilder.FLAG
 * is zero, and a general prefix otherwise. The name, description, both prefixes and the
 * interceptor id are all set once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

public class JmsCompletionListenerInterceptor extends JmsMessageListenerInterceptor {

    /**
     * Fixed at class initialization from the registry's CompletionListenerInterceptor ordinal, so
     * it differs from the parent's MessageListenerInterceptor id and changes if that enum is
     * reordered.
     */
    private static final int interceptorId6;
    private static final String NAME2;
    private static final String DESCRIPTION2;
    /**
     * Public prefixes joined to a destination name to form the exit name; the queue variant is
     * used only for queue destinations while DestinationBuilder.FLAG is zero.
     */
    public static final String COMPLETION_PREFIX;
    public static final String COMPLETION_QUEUE_PREFIX;

    @Override
    public String getName() {
        return NAME2;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION2;
    }

    /**
     * The enabled check runs on every call, so turning the monitor off takes effect at once: the
     * method returns null without ever reaching the parent's handling.
     */
    @Override
    public Object beginTransaction(Object target, String className, String methodName, Object[] params, int index) {
        if (TransactionMonitorService.getTransactionMonitor().isEnabled()) {
            return super.beginTransaction(target, className, methodName, params, index);
        }
        return null;
    }

    @Override
    protected void onTransactionStarted(InterceptionContext context, String name, TransactionContext3 transactionContext) {
        // The cast relies on the context having been built by the inherited buildRequestInfo,
        // which always returns a JmsRequestContext; any other context type would throw
        // ClassCastException here.
        JmsRequestContext requestContext = (JmsRequestContext)transactionContext;
        Object message = requestContext.getMessage();
        String exitName;
        // Example: a queue named "orders" with FLAG 0 records COMPLETION_QUEUE_PREFIX + "orders"
        // and returns. With FLAG 1 that queue name is built but not recorded, and the code falls
        // through to record COMPLETION_PREFIX + "orders". Topics always take the general path.
        if (requestContext.getDestination().getType() == MessageDestinationType.QUEUE) {
            exitName = COMPLETION_QUEUE_PREFIX + requestContext.getDestination().getName();
            if (DestinationBuilder.FLAG == 0) {
                // The exit is recorded under the message's runtime class name with the JMS
                // listener call type. The return stops the general record below from also running,
                // so each call records exactly one exit.
                TransactionMonitorService.getTransactionMonitor().getExitCallRecorder().recordExitCall(message.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, exitName);
                return;
            }
        }
        exitName = COMPLETION_PREFIX + requestContext.getDestination().getName();
        TransactionMonitorService.getTransactionMonitor().getExitCallRecorder().recordExitCall(message.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, exitName);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId6;
    }

    // Each string is decoded in place with a repeating five-value XOR key.
    static {
        // The strings are decoded in field order: DESCRIPTION2, NAME2, COMPLETION_PREFIX, then
        // COMPLETION_QUEUE_PREFIX. The key is chosen by i % 5; for example index 7 gives 7 % 5 = 2
        // and uses the third key. toCharArray yields a new array, so the in-place writes never
        // alter the literal. Interning makes equal results share one instance.
        char[] chars1 = "".toCharArray();
        int length1 = chars1.length;
        char[] copy1 = chars1;
        for(int i = 0; length1 > i; i++) {
            char[] current = copy1;
            int idx = i;
            char c = current[idx];
            int key;
            switch(i % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 57;
                    break;
            }
            current[idx] = (char)(c ^ key);
        }
        String decoded1 = new String(copy1).intern();
        int loopLength1 = length1;
        DESCRIPTION2 = decoded1;
        char[] chars2 = "".toCharArray();
        int length2 = chars2.length;
        char[] copy2 = chars2;
        for(int i = 0; length2 > i; i++) {
            char[] current = copy2;
            int idx = i;
            char c = current[idx];
            int key;
            switch(i % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 57;
                    break;
            }
            current[idx] = (char)(c ^ key);
        }
        String decoded2 = new String(copy2).intern();
        int loopLength2 = length2;
        NAME2 = decoded2;
        char[] chars3 = "".toCharArray();
        int length3 = chars3.length;
        char[] copy3 = chars3;
        for(int i = 0; length3 > i; i++) {
            char[] current = copy3;
            int idx = i;
            char c = current[idx];
            int key;
            switch(i % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 57;
                    break;
            }
            current[idx] = (char)(c ^ key);
        }
        String decoded3 = new String(copy3).intern();
        int loopLength3 = length3;
        COMPLETION_PREFIX = decoded3;
        char[] chars4 = "".toCharArray();
        int length4 = chars4.length;
        char[] copy4 = chars4;
        for(int i = 0; length4 > i; i++) {
            char[] current = copy4;
            int idx = i;
            char c = current[idx];
            int key;
            switch(i % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 57;
                    break;
            }
            current[idx] = (char)(c ^ key);
        }
        String decoded4 = new String(copy4).intern();
        int loopLength4 = length4;
        COMPLETION_QUEUE_PREFIX = decoded4;
        // Assigned last, after all four strings are set; each static final here must be assigned
        // exactly once in this block.
        interceptorId6 = FastInterceptorClassRegistry.Id.CompletionListenerInterceptor.ordinal();
    }
}
