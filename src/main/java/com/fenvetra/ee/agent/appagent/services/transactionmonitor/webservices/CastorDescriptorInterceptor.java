/*
 * Watches calls made while Castor resolves class descriptors and, for each namespace and
 * descriptor pair it finds, registers a namespace-to-name mapping with a PointcutMatcher.
 * onMethodBegin picks a path by the intercepted method's name: it walks a Map parameter, reads
 * descriptors from a parent node through reflection (addEntries or addList), or takes a namespace
 * and descriptor as the first two arguments (addPair). Every path ends in matchesParam. That
 * method skips namespaces with a reserved prefix or already known to the matcher, reads a name
 * from the descriptor, strips the text up to the first colon and registers the rest. All work
 * happens in onMethodBegin, and failures are caught and logged there instead of reaching the
 * intercepted code.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registers namespace-to-type mappings found while Castor resolves class descriptors.
 */
public class CastorDescriptorInterceptor extends AbstractBciInterceptor {
    private static final Logger log;
    /**
     * Shared by every lookup and registration; fixed at construction.
     */
    private final PointcutMatcher pointcutMatcher;
    /**
     * Decoded once at class load; indexes serve as intercepted method names, reflective member
     * names, a log message, and the interceptor's name and description.
     */
    private static final String[] strings = new String[]{decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};

    static {
        log = Logger.getLogger(decode(toChars("")));
    }

    public CastorDescriptorInterceptor() {
        // Uses the matcher from MatcherFactory; the other constructor accepts any matcher.
        this(MatcherFactory.getInstance());
    }

    public CastorDescriptorInterceptor(PointcutMatcher pcm) {
        this.pointcutMatcher = pcm;
    }

    @Override
    public Object onMethodBegin(Object invokedObject, String invokedClassName, String fetchedMethodName, Object[] params, int methodExecutionId) {
        int flowState = ExecutionFlags.errorMode;
        try {
            // First case: params[0] must be a Map with String keys (namespaces) and descriptor
            // values; a wrong type throws ClassCastException, which the catch below logs.
            if (fetchedMethodName.equals(strings[10])) {
                if ((params == null) || (params[0] == null)) {
                    return null;
                }

                Object object = params[0];
                Iterator iterator = ((Map) object).entrySet().iterator();

                String key;
                Object value;
                do {
                    if (!(iterator.hasNext())) {
                        break;
                    }
                    Map.Entry entry = (Map.Entry) iterator.next();
                    key = (String) entry.getKey();
                    value = entry.getValue();
                    // The boolean result is ignored; a null key makes startsWith throw, which ends
                    // the walk and is logged.
                    matchesParam(key, value);
                }
                while (flowState == 0);
                if (flowState == 0) {
                    return null;
                }
            }


            // Second case: params[0] is a parent node, and whether member strings[6] has a value
            // decides where its descriptors are read.
            if (fetchedMethodName.equals(strings[9])) {
                if ((params == null) || (params[0] == null)) {
                    return null;
                }

                Object parentNode = params[0];
                Object rootNode = ReflectionHelper.getFieldOrMethodValue(parentNode, strings[6]);
                if (rootNode != null) {
                    addEntries(parentNode);
                    if (flowState != 0) {
                        addList(parentNode);
                    }
                } else {
                    // Without that value, descriptors come only from the list accessor.
                    addList(parentNode);
                }
                if (flowState == 0) {
                    return null;
                }
            }


            // Third case: namespace and descriptor arrive as the first two arguments.
            if (fetchedMethodName.equals(strings[7])) {
                addPair(params);
            }
        } catch (Throwable t) {
            // A ReflectionException2 flagged as suppressed returns quietly; other failures are
            // logged with the strings[8] message.
            if (t instanceof ReflectionException2) {
                if (((ReflectionException2) t).isSuppressed()) {
                    return null;
                }
                log.error(strings[8], t);
                if (flowState == 0) {
                    return null;
                }
            }

            log.error(strings[8], t);
        }

        // Returns null on every path, so no context object reaches onMethodEnd.
        return null;
    }

    /**
     * Casts the no-arg call's result straight to Iterator, not to a collection; each element is
     * its own descriptor, and its namespace is read by calling strings[2] and then strings[1] on
     * it.
     */
    private void addEntries(Object parentNode) throws ReflectionException2 {
        int flowState = ExecutionFlags.errorMode;
        Object entrySet = ReflectionHelper.invokeNoArgMethod(parentNode, strings[3]);
        Iterator iterator = ((Iterator) entrySet);

        Object object;
        do {
            if (!(iterator.hasNext())) {
                break;
            }

            object = iterator.next();

            String namespace = (String) ReflectionHelper.invokeMethodChain(object, new String[]{strings[2], strings[1]});

            matchesParam(namespace, object);
        }
        while (flowState == 0);
    }

    /**
     * Like addEntries, but the no-arg call must return a List, and its elements are walked.
     */
    private void addList(Object parentNode) throws ReflectionException2 {
        int flowState = ExecutionFlags.errorMode;
        Object entityDescriptorList = ReflectionHelper.invokeNoArgMethod(parentNode, strings[0]);

        Iterator iterator = ((List) entityDescriptorList).iterator();


        do {
            if (!(iterator.hasNext())) {
                break;
            }

            Object entityDescriptor = iterator.next();

            Object namespace = ReflectionHelper.invokeMethodChain(entityDescriptor, new String[]{strings[2], strings[1]});

            matchesParam((String) namespace, entityDescriptor);
        }
        while (flowState == 0);
    }

    private void addPair(Object[] params) throws ReflectionException2 {
        // Needs two non-null arguments; params[0] must be a String or the cast throws.
        if ((params == null) || (params.length < 2) || (params[0] == null) || (params[1] == null)) {
            return;
        }

        String namespace = (String) params[0];

        matchesParam(namespace, params[1]);
    }

    /**
     * Returns true only when register reports success; false for a reserved prefix, a namespace
     * already found by lookup, or a null name.
     */
    private boolean matchesParam(String namespace, Object param) throws ReflectionException2 {
        if ((namespace.startsWith(strings[12])) || (this.pointcutMatcher.lookup(namespace) != null)) {
            return false;
        }

        String fullName = (String) ReflectionHelper.invokeNoArgMethod(param, strings[11]);

        if (fullName != null) {
            // Cuts at the first colon only: "ns:Order" becomes "Order", "a:b:c" becomes "b:c", and
            // "Order" stays as it is.
            int colon = fullName.indexOf(':');
            if (colon != -1) {
                fullName = fullName.substring(colon + 1);
            }

            return this.pointcutMatcher.register(namespace, fullName);
        }

        return false;
    }

    @Override
    public void onMethodEnd(Object invokedObject, Object returnValue, String invokedClassName, String fetchedMethodName, Object[] params, Throwable thrownException, Object context, int methodExecutionId) {
    }

    @Override
    public int getInterceptorId() {
        // The id is the ordinal of a registry enum constant, so it follows that enum's declaration
        // order.
        return FastInterceptorClassRegistry.Id.CastorClassDescriptorResolverInterceptor.ordinal();
    }

    @Override
    public String getName() {
        return strings[5];
    }

    @Override
    public String getDescription() {
        return strings[4];
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Must stay true because onMethodBegin reads params.
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // onMethodEnd is empty, so the engine is told to skip it.
        return false;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    // Prepares a masked constant; single-character values get an extra XOR.
    private static char[] toChars(String masked) {
        // toCharArray gives a fresh array that decode may change in place; one-character values
        // get an extra XOR with 9 first.
        char[] chars = masked.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 9;
        }
        return chars;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(char[] chars) {
        // XORs each char with a key chosen by its index mod 5 (9, 73, 76, 79, 9); interning makes
        // equal results share one instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
