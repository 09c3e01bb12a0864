/*
 * Gives RmiExitCall the target name and endpoint of an outgoing call. The name comes from the
 * java.lang.reflect.Method passed as the fourth argument. The endpoint comes from reflective calls
 * on an object obtained from the invoked object. Snapshots are switched off for this interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.ObjectNullChecks;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class RmiDescriptorInterceptor extends RmiExitCall {
    private static final Logger logger = Logger.getLogger(xorDecrypt(toXorChars("")));
    private static final String description = xorDecrypt(toXorChars(""));
    private static final String strings [] = {
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars(""))
    };

    /**
     * A public mutable static. When it is set, every getTargetName call flips
     * AFastMethodInterceptor.toggleState.
     */
    public static boolean toggleEnabled;

      @Override
    protected String getTargetName(MethodExecutionEnvironment methodExecutionEnvironment) {
        // the invoked Method is the fourth argument
        Object[] classMethodArgs = methodExecutionEnvironment.getParamValues();
        // bLiteralMatch is false exactly when toggleEnabled is set. It never changes the returned
        // name; it only decides whether the shared toggle is flipped after the name is built.
        boolean bLiteralMatch = true;
        if (toggleEnabled) {
            bLiteralMatch = false;
        }
        // The cast requires the fourth argument to be a Method. Method foo declared on com.x.Bar
        // yields "Bar.foo".
        Method nearMethod = (Method) classMethodArgs[3];
        StringBuilder builder = new StringBuilder(32);
        builder.append(nearMethod.getDeclaringClass().getSimpleName());
        builder.append('.');
        builder.append(nearMethod.getName());
        if (!bLiteralMatch) {
            AFastMethodInterceptor.toggleState = !AFastMethodInterceptor.toggleState;
        }
        return builder.toString();
    }

    @Override
    protected RmiEndpoint lookupEndpoint(MethodExecutionEnvironment methodExecutionEnvironment) {
        RmiEndpoint endpoint;
        try {
            Object caller = methodExecutionEnvironment.getInvokedObject();
            // Host lookup order: strings[6] on the remote target, then strings[2] if that is
            // empty, then this agent's own host information.
            Object remoteTarget = ReflectionHelper.invokeNoArgMethod(caller, strings[4]);
            String host = (String) ReflectionHelper.invokeNoArgMethod(remoteTarget, strings[6]);
            if (StringUtils.isEmpty(host)) {
                host = (String) ReflectionHelper.invokeNoArgMethod(remoteTarget, strings[2]);
            }
            // fall back to this agent's own host information
            if (ObjectNullChecks.isNullOrEmpty(host)) {
                host = TransactionMonitorService.getTransactionMonitor().getHostInfo().getUniqueHostInformation();
            }
            // The port is unboxed into decimal text; for example 1099 becomes "1099".
            Integer port = (Integer) ReflectionHelper.invokeNoArgMethod(remoteTarget, strings[3]);
            endpoint = new RmiEndpoint(host, Integer.toString(port), strings[1]);
        } catch (ReflectionException2 e) {
            // Any reflective failure yields a null endpoint. Only non-silent failures are logged,
            // at error level.
            if (!e.isSilent())
                logger.error(strings[5] + methodExecutionEnvironment, e);
            endpoint = null;
        }

        return endpoint;
    }

    @Override
    protected boolean isSnapshotCapable() {
        // Because snapshots are off, startSnapshot below is not meant to run, and it throws if it
        // does.
        return false;
    }

    @Override
    protected void startSnapshot(MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext2 transactionContext2) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getName() {
        return strings[0];
    }

    @Override
    public String getDescription() {
        return description;
    }

    // string decoding helpers
    private static char[] toXorChars(String string) {
        // A single-character input also gets an extra XOR with 117. xorDecrypt then cycles the
        // keys 124, 76, 58, 57, 117 by index mod 5.
        int xorConstant;
        char[] toXorChars = string.toCharArray();
        if (toXorChars.length == 1) {
            // strings shorter than two characters get an extra XOR on the first character
            xorConstant = 117;
            toXorChars[0] ^= xorConstant;
        }
        return toXorChars;
    }

    private static String xorDecrypt(char[] string) {
        int n;
        int length = string.length;
        for (n = 0; length > n; ++n) {
            char c = string[n];
            int n2 = 0;
            switch (n % 5) {
                case 0: {
                    n2 = 124;
                    break;
                }
                case 1: {
                    n2 = 76;
                    break;
                }
                case 2: {
                    n2 = 58;
                    break;
                }
                case 3: {
                    n2 = 57;
                    break;
                }
                default: {
                    n2 = 117;
                }
            }
            string[n] = (char) (c ^ n2);
        }
        String s = new String(string).intern();
        return s;
    }
}
