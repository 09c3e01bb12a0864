/*
 * Entry point monitor that names servlet transactions split by method. matchEntryPoint returns a
 * name only when the entry type is SERVLET, a before-call result exists, the rule carries a method
 * split config and the first method argument equals that config's method name. Begin and end
 * handling are enabled and entry handling is disabled. All messages and labels are decoded at
 * class initialisation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractEntryPointMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServletMethodSplitNamer extends AbstractEntryPointMonitor {

    /**
     * This field initialiser runs before the static block below, because initialisers run in text
     * order; calling the static decode methods this early works because they depend on no static
     * state.
     */
    private static final String errorMessage = decodeChars(toChars(""));

    private static final String name;
    private static final String description;

    static {
        name = decodeChars(toChars(""));
        description = decodeChars(toChars(""));
    }

    private static final int interceptorId = FastInterceptorClassRegistry.Id.JSONBindingInterceptor.ordinal();

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected boolean isEntryEnabled() {
        return false;
    }

    @Override
    protected boolean isEndEnabled() {
        return true;
    }

    @Override
    protected boolean isBeginEnabled() {
        return true;
    }


    /**
     * Applies an extra XOR with 0x4E only to a one-character input before decodeChars.
     */
    private static char[] toChars(String x) {
        final char[] result = x.toCharArray();
        if (result.length == 1) {
            result[0] = (char) (result[0] ^ 0x4E);
        }
        return result;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, then interns the
     * result.
     */
    private static String decodeChars(char[] chars) {
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 0x65 : (i % 5 == 1 ? 0x6F : (i % 5 == 2 ? 0x13 : (i % 5 == 3 ? 0x1B : 0x4E)))));
        }

        return new String(chars).intern();
    }


    public static int counter;
    static Logger logger = Logger.getLogger(decodeChars(toChars("")));

    @Override
    protected String matchEntryPoint(Object invokedObject, String className, String methodName, Object[] methodArgs, Object beforeCallMethodResult,
                                     int callIdentifier, TransactionEntryPointType transactionEntryPointType,
                                     IMatchPointRule matchPointRule, String adName, boolean shouldStartBt,
                                     TransactionContext3 transactionContext) {

        // Any other entry type, or a null before-call result, goes straight to the null return
        // below.
        if (transactionEntryPointType.equals(TransactionEntryPointType.SERVLET) &&
                beforeCallMethodResult != null) {

            try {
                // A rule that is not a ServletMatchRule throws ClassCastException, which the catch
                // logs before null is returned.
                ServletMatchRule servletMatchRule = (ServletMatchRule) matchPointRule;
                MethodTransactionSplitConfig methodTransactionSplitConfig = servletMatchRule.getMethodSplitConfig();
                if (methodTransactionSplitConfig == null) {
                    return null;
                } else {
                    // The first argument must be a String. Empty arguments or a non-String first
                    // argument fail here and end in the logged catch.
                    String threadName = (String) methodArgs[0];
                    if (threadName.equals(methodTransactionSplitConfig.getMethodName())) {
                        // The name concatenates adName, the literal and the before-call result's
                        // toString().
                        return adName + "" + beforeCallMethodResult.toString();
                    } else {
                        return null;
                    }
                }

            } catch (Exception e) {
                // A failure is logged and then falls through to the final return, so callers get
                // null both when nothing matches and when an error occurs.
                logger.error(errorMessage, e);
            }
        } else {
            return null;
        }
        return null;
    }

}
