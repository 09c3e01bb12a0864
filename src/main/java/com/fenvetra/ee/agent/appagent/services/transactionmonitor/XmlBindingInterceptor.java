/*
 * Entry point monitor that acts only at method end and refines a servlet entry point name from the
 * value the instrumented method returned. The rule's XML binding config names a class. If the
 * returned object is that class or a subtype, each configured chained getter is split into names,
 * and ReflectionHelper.getChainedValue walks those names from the returned object. The text of
 * each non-null result is appended to the entry point name. A changed name is returned, and null
 * keeps the default. The strings, logger and interceptor id are set once in the static
 * initializer, and main is a standalone driver that tokenizes and prints one fixed string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractEntryPointMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class XmlBindingInterceptor extends AbstractEntryPointMonitor {
    private static final int interceptorId;
    private static final Logger log;
    public static int counter;
    private static final String[] strings;

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    static {
        // matchEntryPoint and main index into this array, so its order must match their uses.
        String[] decoded = new String[10];
        name = decodeChars(toChars(""));
        description = decodeChars(toChars(""));

        decoded[0] = decodeChars(toChars(""));
        decoded[1] = decodeChars(toChars(""));
        decoded[2] = decodeChars(toChars(""));
        decoded[3] = decodeChars(toChars(""));
        decoded[4] = decodeChars(toChars(""));
        decoded[5] = decodeChars(toChars(""));
        decoded[6] = decodeChars(toChars(""));
        decoded[7] = decodeChars(toChars(""));
        decoded[8] = decodeChars(toChars(""));
        decoded[9] = decodeChars(toChars(""));
        strings = decoded;

        log = Logger.getLogger(decodeChars(toChars("")));
        // The id comes from the BindingUnmarshalInterceptor entry's enum position.
        interceptorId = FastInterceptorClassRegistry.Id.BindingUnmarshalInterceptor.ordinal();
    }

    @Override
    protected boolean isEntryEnabled()
    {
        return false;
    }

    @Override
    protected boolean isBeginEnabled()
    {
        return false;
    }

    @Override
    protected boolean isEndEnabled()
    {
        // The name depends on returnValue, which exists only after the call, so only the end hook
        // is enabled.
        return true;
    }

    @Override
    protected String matchEntryPoint(Object objectInstrumented, String className, String methodName, Object[] params, Object returnValue, int matchPointTraceId, TransactionEntryPointType entryPointType, IMatchPointRule matchPointRule, String entryPointName, boolean exitCall, TransactionContext3 transactionContext)
    {
        // Snapshot of the static counter. When it is non-zero, the token loop and the getter loop
        // each stop after one pass.
        int flag = counter;
        try {
            Object binding = returnValue;
            if (log.isDebugEnabled()) {
                log.debug(strings[3] + entryPointType + strings[2] + entryPointName + "");
                log.debug(strings[7] + MethodExecutionEnvironment.toString(objectInstrumented, className, methodName, params, null, returnValue) + strings[0] + binding);
            }

            // A non-servlet type or a null return value skips to the end and yields null.
            if (entryPointType == TransactionEntryPointType.SERVLET && binding != null) {
                // A rule of another class throws ClassCastException here, which the catch below
                // logs as a warning.
                ServletMatchRule rule = (ServletMatchRule) matchPointRule;

                if (rule.getXmlJavaBindingConfig() == null) {
                    // Returning here skips the counter update at the end.
                    return null;
                }

                String bindingClassName = rule.getXmlJavaBindingConfig().getBindingClassName();

                StringBuilder bname = new StringBuilder();
                bname.append(entryPointName);

                // Append the value returned by each chained getter to the entry point name
                if (bindingClassName.equals(binding.getClass().getName())
                        || ReflectionHelper.isSubtypeOf(binding.getClass(), bindingClassName)) {
                    String[] getters = rule.getXmlJavaBindingConfig().getChainedGetter();
                    int len = getters.length;

                    for (int i = 0; i < len; i++) {
                        List classNames = new ArrayList();
                        String accessorChain = getters[i];
                        // Each token is cut where indexOf finds the marker, and the part before it
                        // becomes one name in the chain.
                        StringTokenizer tok = new StringTokenizer(accessorChain, "");

                        while (tok.hasMoreTokens()) {
                            String s = tok.nextToken();
                            int idx = s.indexOf("");
                            classNames.add(s.substring(0, idx));
                            if (flag != 0) {
                                break;
                            }
                        }

                        log.debug(strings[6] + classNames);
                        // Walks from the bound object through the names in order, each step
                        // reading a value from the previous result.
                        Object rval = ReflectionHelper.getChainedValue(binding, classNames);
                        log.debug(strings[5] + rval);
                        // A chain that resolves to null adds nothing, so with two getters giving A
                        // and null, only a separator and A are appended.
                        if (rval != null) {
                            bname.append("");
                            bname.append(rval.toString());
                        }
                        if (flag != 0) {
                            break;
                        }
                    }
                }

                String finalName = bname.toString();
                // Comparing with the original name tells whether any getter contributed text.
                if (!entryPointName.equals(finalName)) {
                    if (log.isDebugEnabled()) {
                        log.debug(strings[1] + finalName);
                    }
                    // This return also skips the counter update.
                    return finalName;
                }
            }
        }
        catch (Exception e) {
            // Any failure while matching is logged with the call description and yields null, so
            // the default name is kept.
            log.warn(strings[4] + MethodExecutionEnvironment.toString(objectInstrumented, className, methodName, params, null, returnValue), e);
        }

        if (AFastMethodInterceptor.controlFlag) {
            // The counter advances only when this point is reached and
            // AFastMethodInterceptor.controlFlag is set.
            counter = flag + 1;
        }
        return null;
    }

    public static void main(String[] args) {
        int flag = counter;

        // Prints each token of the fixed string and the part before its marker. A non-zero counter
        // inverts AFastMethodInterceptor.controlFlag and stops after the first token.
        String input = strings[9];
        StringTokenizer tok = new StringTokenizer(input, "");
        while (tok.hasMoreTokens()) {
            String s = tok.nextToken();
            System.out.println(strings[8] + s);

            int idx = s.indexOf("");
            String name = s.substring(0, idx);
            System.out.println("" + name);

            if (flag != 0) {
                AFastMethodInterceptor.controlFlag = !AFastMethodInterceptor.controlFlag;
                break;
            }
        }
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    private static final String name;
    private static final String description;

    private static char[] toChars(String src) {
        char[] chars = src.toCharArray();
        if (chars.length == 1) {
            // A one-character input gets this extra XOR before decodeChars, and longer inputs are
            // returned unchanged.
            chars[0] ^= 'Q';
        }
        return chars;
    }

    private static String decodeChars(char[] chars) {
        for (int ii = 0, jj = chars.length; ii < jj; ii++) {
            // The key repeats every five characters, so index 5 reuses the key of index 0. The
            // result is interned.
            chars[ii] ^= (char) (ii % 5 != 0 ? ii % 5 != 1 ? ii % 5 != 2 ? ii % 5 != 3 ? 'Q' : '+' : '\"' : 'Q' : '\031');
        }
        return new String(chars).intern();
    }
}
