/*
 * Handles two operations on asynchronous exit calls in the current transaction context.
 * resolveAndRegisterExit finds a stored exit call by correlation ID in the shared exit-call store,
 * ends it as a CUSTOM_ASYNC exit, and registers its correlation string against that ID. clearExit
 * resets the context's current state and removes the exit call keyed by the given string. Both
 * methods return false instead of throwing when the interceptor is disabled, when given null, or
 * when any Throwable is caught, which is logged. Log message text and the logger name are built
 * once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AsyncExitInterceptor extends BaseExitInterceptor {
    private static Logger logger;
    /**
     * Indexed 0 to 10 in the order the static initializer fills them. The methods concatenate
     * these pieces with their arguments to form log lines.
     */
    private static final String[] messages;

    public AsyncExitInterceptor() {
    }

    /**
     * Returns true only when nothing is in progress in the current context and the store holds an
     * exit call for correlationId. Every other path returns false.
     */
    public boolean resolveAndRegisterExit(String correlationId, String identifyingString) {
        if (this.isDisabled() || correlationId == null) {
            return false;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(messages[4] + identifyingString + messages[6] + correlationId);
            }

            try {
                ExitCall existingExitCall = TransactionMonitor.getContext().getCurrentExitCall();
                // An exit call already in progress is never replaced. The attempt is logged at
                // info level and rejected.
                if (existingExitCall != null) {
                    logger.info(messages[8] + existingExitCall + messages[1]);
                    return false;
                }

                ExitCall exitCall = TransactionMonitor.getExitCallStore().findExitCall(correlationId);
                if (exitCall == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(messages[5] + identifyingString + messages[7] + correlationId + "");
                    }

                    return false;
                }

                // The correlation string is read before the exit call is ended. It is registered
                // under correlationId only after endExitCall returns.
                String correlation = ExitCalls.getExitCallCorrelation(exitCall, identifyingString, TransactionExitPointType.CUSTOM_ASYNC);
                ExitCalls.endExitCall(exitCall, 0, TransactionExitPointType.CUSTOM_ASYNC, false);
                TransactionMonitor.getContext().registerCorrelation(correlation, correlationId);
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[2] + identifyingString + messages[3] + correlationId);
                }

                return true;
            } catch (Throwable throwable) {
                logger.error(messages[0] + identifyingString + messages[9] + correlationId + "", throwable);
                return false;
            }
        }
    }

    /**
     * Clears the current state first, then removes the exit call. It returns true whenever neither
     * step throws, whether or not an exit call was stored under identifyingString.
     */
    public boolean clearExit(String identifyingString) {
        if (this.isDisabled()) {
            return false;
        } else if (identifyingString == null) {
            return false;
        } else {
            try {
                TransactionContext agentContext = TransactionMonitor.getContext();
                agentContext.clearCurrentState();
                agentContext.removeExitCall(identifyingString);
                return true;
            } catch (Throwable throwable) {
                logger.error(messages[10] + identifyingString + "", throwable);
                return false;
            }
        }
    }

    /**
     * Only a one-character string has its character XORed with 59; longer strings pass through
     * unchanged. The same array is then changed in place by decryptString.
     */
    private static char[] toXorChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 59);
        }
        return chars;
    }

    /**
     * XORs each character with a repeating five-character key chosen by index % 5, then interns
     * the result.
     */
    private static String decryptString(char[] chars) {
        int length = chars.length;
        int index = 0;
        while (length > index) {
            chars[index] = (char)(chars[index] ^ "r\\Jr;".charAt(index % 5));
            ++index;
        }
        return new String(chars).intern();
    }

    static {
        // Eleven message entries are filled in order, with n running 0 to 10, and then a twelfth
        // decode supplies the logger name.
        String[] stringArray = new String[11];
        int n = 0;
        char[] chars = AsyncExitInterceptor.toXorChars("");
        stringArray[n++] = AsyncExitInterceptor.decryptString(chars);
        chars = AsyncExitInterceptor.toXorChars("");
        stringArray[n++] = AsyncExitInterceptor.decryptString(chars);
        chars = AsyncExitInterceptor.toXorChars("");
        stringArray[n++] = AsyncExitInterceptor.decryptString(chars);
        chars = AsyncExitInterceptor.toXorChars("");
        stringArray[n++] = AsyncExitInterceptor.decryptString(chars);
        chars = AsyncExitInterceptor.toXorChars("");
        stringArray[n++] = AsyncExitInterceptor.decryptString(chars);
        chars = AsyncExitInterceptor.toXorChars("");
        stringArray[n++] = AsyncExitInterceptor.decryptString(chars);
        chars = AsyncExitInterceptor.toXorChars("");
        stringArray[n++] = AsyncExitInterceptor.decryptString(chars);
        chars = AsyncExitInterceptor.toXorChars("");
        stringArray[n++] = AsyncExitInterceptor.decryptString(chars);
        chars = AsyncExitInterceptor.toXorChars("");
        stringArray[n++] = AsyncExitInterceptor.decryptString(chars);
        chars = AsyncExitInterceptor.toXorChars("");
        stringArray[n++] = AsyncExitInterceptor.decryptString(chars);
        chars = AsyncExitInterceptor.toXorChars("");
        stringArray[n++] = AsyncExitInterceptor.decryptString(chars);
        messages = stringArray;
        chars = AsyncExitInterceptor.toXorChars("");
        logger = Logger.getLogger(AsyncExitInterceptor.decryptString(chars));
    }
}
