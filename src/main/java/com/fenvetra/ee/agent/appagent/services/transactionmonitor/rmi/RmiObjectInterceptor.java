/*
 * Traces RMI calls made through a proxy object as exit calls, filling in RmiExitCall's hooks by
 * reflection. onMethodBegin and getTargetName both take the helper at argument 1 and call a no-arg
 * method on it to reach the proxy, then call a second no-arg method on that proxy. Proxy classes
 * where this chain fails are remembered in skippedClasses and skipped afterwards. lookupEndpoint
 * reads a host name by method and a port by superclass field from the invoked object; two static
 * flags turn each lookup off for good after its first failure. Snapshots are not supported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ConcurrentReferenceMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.Map;

public class RmiObjectInterceptor extends RmiExitCall {

    private static final String name;
    private static final String description;

    /**
     * Used as a set of proxy classes whose reflection chain failed. Keys are compared by identity,
     * and the stored value is never read.
     */
    private static final Map<Class, Object> skippedClasses = new ConcurrentReferenceMap<>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);

    private static final String[] strings;
    static Logger logger;
    /**
     * Shared by every instance: once set, lookupEndpoint returns null without trying again.
     */
    private static boolean nameLookupFailed;
    /**
     * Once set, the port is no longer read, and endpoints carry an empty port.
     */
    private static boolean superLookupFailed;

    static {
        String[] values = new String[12];
        name = decode(prepare(""));
        description = decode(prepare(""));
        values[0] = decode(prepare(""));
        values[1] = decode(prepare(""));
        values[2] = decode(prepare(""));
        values[3] = decode(prepare(""));
        values[4] = decode(prepare(""));
        values[5] = decode(prepare(""));
        values[6] = decode(prepare(""));
        values[7] = decode(prepare(""));
        values[8] = decode(prepare(""));
        values[9] = decode(prepare(""));
        values[10] = decode(prepare(""));
        values[11] = decode(prepare(""));
        strings = values;
        logger = Logger.getLogger(decode(prepare("")));
    }

    public RmiObjectInterceptor() {
    }

    @Override
    public void onMethodBegin(MethodExecutionEnvironment env) {
        // Argument 1 of the intercepted call is taken as the helper object, so the parameter array
        // must have at least two entries.
        Object helper_ = env.getParamValues()[1];
        Object proxyInstance = null;
        try {
            proxyInstance = ReflectionHelper.invokeNoArgMethod(helper_, strings[4]);

            if (!skippedClasses.containsKey(proxyInstance.getClass())) {
                // The returned value is discarded. The call only has to succeed without a
                // reflection error, and super.onMethodBegin runs only when it does.
                ReflectionHelper.
                        invokeNoArgMethod(proxyInstance, strings[1]);
                super.onMethodBegin(env);
            }

        } catch (ReflectionException2 e2) {
            // A null proxy here means the first call failed, so there is no class to remember. The
            // error is logged and the call is not tracked.
            if (proxyInstance == null) {
                logger.error(strings[3] + e2);
                return;
            }


            if (!e2.isQuiet()) {
                logger.warn(strings[5] + proxyInstance.getClass().getName() + strings[2]);
            }
            // remember classes whose proxy cannot be inspected so they are skipped next time
            skippedClasses.put(proxyInstance.getClass(), name);

            // After the class is marked, the error is logged only while
            // JBossRemotingServerCorrelationInterceptor reports a nonzero nesting depth; at depth
            // 0 the method returns silently.
            if (JBossRemotingServerCorrelationInterceptor.nestingDepth == 0)
                return;
            logger.error(strings[3] + e2);

        }
    }

    @Override
    protected boolean isSnapshotCapable() {
        return false;
    }

    @Override
    protected void startSnapshot(MethodExecutionEnvironment env, TransactionContext2 ctx) {
        throw new UnsupportedOperationException(strings[0]);
    }

    @Override
    protected String getTargetName(MethodExecutionEnvironment env) {
        try {
            Object helper = env.getParamValues()[1];
            Object proxyInstance = ReflectionHelper.invokeNoArgMethod(helper, strings[4]);
            Method methodToCall = (Method) ReflectionHelper.invokeNoArgMethod(proxyInstance, strings[1]);
            // Joins the declaring class's simple name and the method name with an empty separator.
            // On any reflection failure, the fixed strings[10] is returned instead of throwing.
            return methodToCall.getDeclaringClass().getSimpleName() + "" + methodToCall.getName();
        } catch (ReflectionException2 e2) {
            if (!e2.isQuiet()) {
                logger.error(strings[11], e2);
            }
            return strings[10];
        }
    }

    @Override
    protected RmiEndpoint lookupEndpoint(MethodExecutionEnvironment env) {

        if (nameLookupFailed) {
            return null;
        }


        Object proxyInstance = env.getInvokedObject();
        String hostname;
        String port = "";

        try {
            // The host name comes from a no-arg method on the invoked object itself, not on the
            // proxy reached through the helper.
            hostname = (String) ReflectionHelper.invokeNoArgMethod(proxyInstance, strings[7]);

        } catch (ReflectionException2 e) {
            if (!e.isQuiet()) {
                logger.warn(strings[8], e);
            }
            nameLookupFailed = true;
            return null;
        }

        if (!superLookupFailed) {
            try {
                // The port field is looked up on the superclass of the invoked object's class. Any
                // value becomes text through String.valueOf, so a null field gives "null".
                Object obj = ReflectionHelper.getFieldValueOf(proxyInstance.getClass().getSuperclass(), proxyInstance, strings[6]);
                port = String.valueOf(obj);

            } catch (ReflectionException2 e) {
                if (!e.isQuiet()) {
                    logger.warn(strings[8], e);
                }
                superLookupFailed = true;
            }
        }

        // A failed port read does not fail the lookup: the endpoint is still built with the host
        // name and an empty port.
        return new RmiEndpoint(hostname, port, strings[9]);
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
     * Only one-character input gets an extra XOR with 0x1b before decode; longer or empty input
     * passes through unchanged.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1b;
        }
        return chars;
    }

    /**
     * Works in place on the given array, using the key cycle 55, 25, 38, 77, 27 by index mod 5. A
     * one-character string therefore ends up XORed with 0x1b and then with 55.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
