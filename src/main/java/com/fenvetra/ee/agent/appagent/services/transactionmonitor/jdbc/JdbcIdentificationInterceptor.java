/*
 * Traces, per thread, which interceptor bindings stand behind intercepted JDBC calls.
 * onMethodBegin pushes a class-plus-method string onto a JdbcCallStack held in the callState
 * ThreadLocal. On the first end of an unfinished stack, onMethodEnd asks the BCI engine for the
 * path node's bindings and routes each one to the JdbcInterceptorSetup built by initialize; it
 * then marks the stack finished and prints and drops it at depth 1. A finished stack is printed
 * and dropped once the call on its top ends. knownMethods, shared by all threads, records which
 * class and method pairs were already routed, so a repeated pair goes to registerBinding instead
 * of the per-class rules. initialize must run before any intercepted call ends, because only it
 * sets identifier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Identifies JDBC methods from the calls it intercepts.
 */
@Deprecated
public class JdbcIdentificationInterceptor extends AbstractBciInterceptor {
    private static final Logger logger;
    /**
     * Set only by initialize; identifyCallees reads it on every binding it routes.
     */
    private static JdbcInterceptorSetup identifier;

    /**
     * Created lazily by pushCall and removed once printed, so the next call on the thread starts a
     * fresh stack.
     */
    static ThreadLocal<JdbcCallStack> callState;
    public static final String connectionMethodName;
    public static final String statementMethodName;
    public static final String callableMethodName;
    public static final String resultSetMethodName;

    private static final int interceptorId;
    private static final String description;

    /**
     * Keyed by a binding's class name; each value holds the method strings already routed for that
     * class.
     */
    private static Map<String, Set<String>> knownMethods;
    private static final String[] texts;

    static {
        String[] decoded = new String[7];
        resultSetMethodName = decode(toChars(""));
        callableMethodName = decode(toChars(""));
        statementMethodName = decode(toChars(""));
        description = decode(toChars(""));
        connectionMethodName = decode(toChars(""));
        decoded[0] = decode(toChars(""));
        decoded[1] = decode(toChars(""));
        decoded[2] = decode(toChars(""));
        decoded[3] = decode(toChars(""));
        decoded[4] = decode(toChars(""));
        decoded[5] = decode(toChars(""));
        decoded[6] = decode(toChars(""));
        texts = decoded;
        logger = Logger.getLogger(decode(toChars("")));
        callState = new ThreadLocal<JdbcCallStack>();
        interceptorId = FastInterceptorClassRegistry.Id.JDBCIdentificationInterceptor.ordinal();
        knownMethods = new ConcurrentHashMap<String, Set<String>>();
    }

    /**
     * The stack is built on first use with a null constructor argument; pushes then accumulate
     * until onMethodEnd removes the stack.
     */
    public static void pushCall(String methodString) {
        JdbcCallStack stack = callState.get();
        if (stack == null) {
            stack = new JdbcCallStack(null);
            callState.set(stack);
        }

        stack.push(methodString);
    }

    @Override
    public Object onMethodBegin(Object invokingObject, String className, String methodName, Object[] methodParams,
                                int pathNodeId) {
        // Calls with a null target are neither pushed here nor matched in onMethodEnd, which
        // applies the same test.
        if (invokingObject == null) {
            return null;
        }

        pushCall(className + methodName);
        return className + methodName;
    }

    @Override
    public void onMethodEnd(Object invokingObject, Object returnValue, String className, String methodName,
                            Object[] methodParams, Throwable exception, Object transactionContextObj, int pathNodeId) {
        boolean b1 = JdbcConnectionExitPoint.debugFlag;
        if (invokingObject == null) {
            return;
        }
        // This relies on onMethodBegin having created the stack for this thread for the same
        // non-null target.
        JdbcCallStack stack = callState.get();
        // The stack is printed and dropped only when the string of the call now ending sits on top
        // of it.
        if (stack.isFinished() && stack.isTopOf(className + methodName)) {
            stack.printStack();
            callState.remove();
            if(!b1)
                return;
        }

        // The first end on an unfinished stack is the most recently pushed call returning. It
        // triggers binding identification with the class name alone, then marks the stack
        // finished. A deeper stack stays until its top call ends.
        if (!stack.isFinished()) {
            identifyCallees(className, pathNodeId);

            stack.markFinished();
            if (stack.depth() != 1) {
                return;
            }
            stack.printStack();
            callState.remove();
            if(!b1)
                return;
        }
        // Reached when the debug flag is set, or when a finished stack's top does not match this
        // call.
        System.out.println(texts[6]);
    }

    private void identifyCallees(String methodString, int pathNodeId) {
        boolean b1 = JdbcConnectionExitPoint.debugFlag;
        InterceptorBinding[] bindings = TransactionMonitorService.getTransactionMonitor()
                .getBciEngineService().getInterceptorRegistry().getInterceptorInfo(pathNodeId).getBindings();

        for (InterceptorBinding binding : bindings) {
            // A binding without a class name is logged with texts[5] and texts[4] and skipped.
            if (binding.getClassName() == null) {
                logger.warn(texts[5] + binding + texts[4]);
                if(!b1)
                    continue;
            }
            // First sighting of a class and method pair: an exact comparison of the binding's
            // class name picks which JdbcInterceptorSetup registration runs. The pair is then
            // recorded, so later sightings take the registerBinding path below.
            if (!isKnown(binding.getClassName(), methodString)) {
                dispatch: {
                    if (binding.getClassName().equals(connectionMethodName)) {
                        identifier.registerMethodRules(methodString, binding);
                        if(!b1)
                            break dispatch;
                    }
                    if (binding.getClassName().equals(statementMethodName)) {
                        identifier.registerConnectionRules(methodString, binding);
                        if(!b1)
                            break dispatch;
                    }
                    if (binding.getClassName().equals(resultSetMethodName)) {
                        identifier.registerClassRules(methodString, binding);
                        if(!b1)
                            break dispatch;
                    }
                    if (binding.getClassName().equals(callableMethodName)) {

                    }
                }
                markKnown(binding.getClassName(), methodString);
                if(!b1)
                    continue;
            }

            // A pair seen before is printed together with the binding's class name and then
            // registered as a plain binding.
            System.out.println(texts[2] + methodString + texts[3]
                    + binding.getClassName());
            identifier.registerBinding(binding);
            if(b1)
                break;
        }
    }

    /**
     * Returns false for a class with no set yet as well as for an unseen method string.
     */
    private boolean isKnown(String className, String methodString) {
        Set<String> methods = knownMethods.get(className);
        if (methods != null && methods.contains(methodString)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the class's set on first use; adding a method string that is already present leaves
     * the set unchanged.
     */
    private void markKnown(String className, String methodString) {
        Set<String> methods = knownMethods.get(className);
        if (methods == null) {
            methods = new HashSet<String>();
            knownMethods.put(className, methods);
        }
        methods.add(methodString);
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return texts[0];
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Creates the setup that identifyCallees routes bindings to and has it register its
     * interceptors, then logs texts[1].
     */
    public static void initialize() {
        identifier = new JdbcInterceptorSetup();
        identifier.registerInterceptors();
        logger.info(texts[1]);
    }

    // Single-character literals get an extra XOR before the keyed decoding.
    private static char[] toChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7a;
        }
        return chars;
    }

    // Decodes the characters with a repeating five-value XOR key.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 88 :
                    i % 5 == 1 ? 46 :
                            i % 5 == 2 ? 82 :
                                    i % 5 == 3 ? 39 : 122));
        }
        return new String(chars).intern();
    }
}
