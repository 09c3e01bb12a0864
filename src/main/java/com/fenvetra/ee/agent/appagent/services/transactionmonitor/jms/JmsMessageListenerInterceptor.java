package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServiceNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsMessageListenerInterceptor extends BaseTransactionInterceptor {

    /**
     * Taken from the registry enum ordinal when the class initializes; the subclass reports its
     * own id instead.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.MessageListenerInterceptor.ordinal();
    public static final String QUEUE_PREFIX = decodeChars(encodeChars(""));
    public static final String TOPIC_PREFIX = decodeChars(encodeChars(""));
    public static final String MESSAGE_PREFIX = decodeChars(encodeChars(""));
    private static final String NAME = decodeChars(encodeChars(""));
    private static final String DESCRIPTION = decodeChars(encodeChars(""));
    /**
     * Field initializers run in textual order, so the logger name is decoded after the prefixes
     * above. The static decode helpers can be called from these initializers because methods need
     * no field initialization first.
     */
    private static Logger LOGGER = Logger.getLogger(decodeChars(encodeChars("")));
    /**
     * Switched off once the reflective lookup throws ClassNotFoundException, so later calls skip
     * the failing lookup. Volatile lets other threads see the change; nothing shown ever sets it
     * back to true.
     */
    private static volatile boolean classLookupEnabled = true;
    private static final String[] encodedStrings2 = {
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars(""))
    };

    @Override
    protected TransactionContext3 buildRequestInfo(InterceptionContext context, Object target, String className, String methodName, Object[] params, int index) {
        // params[0] is read without a length check, so the intercepted method must take at least
        // one argument.
        Object arg = params[0];
        // Returning null means no request info is produced for null or non-JMS arguments. The
        // debug text is only concatenated when debug logging is on.
        if (arg == null) {
            return null;
        } else if (!JmsMessageHelper.isJmsMessage(arg)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(encodedStrings2[0] + arg.getClass().getName() + "");
            }
            return null;
        } else {
            // State is keyed by the message's key, so repeated interceptions of the same message
            // within one context reuse and re-initialize a single JmsRequestContext.
            JmsRequestContext requestContext = (JmsRequestContext)context.getOrCreateState(JmsMessageHelper.getMessageKey(arg));
            requestContext.initialize(arg, target, methodName, LOGGER);
            return requestContext;
        }
    }

    @Override
    protected void onTransactionStarted(InterceptionContext context, String name, TransactionContext3 transactionContext) {
        // FLAG is read once, so every branch below sees the same value for this call.
        int flag = DestinationBuilder.FLAG;
        if (TransactionMonitorService.getTransactionMonitor().getExitCallRecorder().isExcluded(name)) {
            return;
        }
        JmsRequestContext requestContext = (JmsRequestContext)transactionContext;
        Object message = requestContext.getMessage();
        boolean isInstance = false;
        // isInstance stays false whenever the lookup is disabled or has just failed, which sends
        // the message down the plain queue or topic naming.
        if (classLookupEnabled) {
            try {
                isInstance = ReflectionHelper.isInstanceOfName(encodedStrings2[2], message);
            } catch (ClassNotFoundException e) {
                LOGGER.info(encodedStrings2[4] + e);
                classLookupEnabled = false;
            }
        }
        String exitName;
        // Worked cases: a queue with FLAG 0 records MESSAGE_PREFIX + display name +
        // encodedStrings2[3] + destination when isInstance is true, and otherwise QUEUE_PREFIX +
        // destination. Any other destination with FLAG 0 records the MESSAGE_PREFIX form with
        // encodedStrings2[1] as separator, or TOPIC_PREFIX + destination. With FLAG nonzero, every
        // path falls through to TOPIC_PREFIX + destination.
        if (requestContext.getDestination().getType() == MessageDestinationType.QUEUE) {
            if (isInstance) {
                exitName = MESSAGE_PREFIX + ServiceNameResolver.resolveDisplayName(message) + encodedStrings2[3] + requestContext.getDestination().getName();
                if (flag == 0) {
                    TransactionMonitorService.getTransactionMonitor().getExitCallRecorder().recordExitCall(message.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, exitName);
                    return;
                }
            }
            exitName = QUEUE_PREFIX + requestContext.getDestination().getName();
            if (flag == 0) {
                TransactionMonitorService.getTransactionMonitor().getExitCallRecorder().recordExitCall(message.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, exitName);
                return;
            }
        }
        if (isInstance) {
            exitName = MESSAGE_PREFIX + ServiceNameResolver.resolveDisplayName(message) + encodedStrings2[1] + requestContext.getDestination().getName();
            if (flag == 0) {
                TransactionMonitorService.getTransactionMonitor().getExitCallRecorder().recordExitCall(message.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, exitName);
                return;
            }
        }
        exitName = TOPIC_PREFIX + requestContext.getDestination().getName();
        // Reached for destinations that are not queues and fail the class match, or for any
        // destination when FLAG is nonzero; the early returns above ensure only one record per
        // call.
        TransactionMonitorService.getTransactionMonitor().getExitCallRecorder().recordExitCall(message.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, exitName);
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.JMS;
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
    public int getPriority() {
        return 9800;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Only single-character strings get an extra XOR here; other lengths come back unchanged.
     * toCharArray returns a fresh array, so decodeChars can overwrite it in place.
     */
    private static char[] encodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 106);
        }
        return chars;
    }

    // Decodes in place with a repeating five-value XOR key.
    private static String decodeChars(char[] chars) {
        int length = chars.length;
        char[] result = chars;
        // The key is chosen by position; for example index 9 gives 9 % 5 = 4 and uses the last
        // key.
        for (int i = 0; length > i; i++) {
            char[] current = result;
            int idx = i;
            char c = current[idx];
            int key;
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 106;
                    break;
            }
            current[idx] = (char) (c ^ key);
        }
        return new String(result).intern();
    }


}
