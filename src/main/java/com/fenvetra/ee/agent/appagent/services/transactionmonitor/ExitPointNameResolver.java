/*
 * Builds the display name of an exit call from the intercepted invocation. For invoked objects
 * whose class-name hash matches one of two precomputed hashes, the name comes from values read
 * through reflective property chains on the first argument. One of these values is cached per key
 * in a shared map. Any other class gets the superclass name followed by the method name. A
 * reflection failure yields a fixed fallback name and is logged only when it is not recoverable.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves exit point names, with special handling for two specific invoked classes.
 */
public class ExitPointNameResolver extends AbstractNameResolver {
    private static final Logger LOG = Logger.getLogger(decodeString(toCharArray("")));
    private static final String unknownName = decodeString(toCharArray(""));

    /**
     * Classes are compared only by the hashCode of their name, so a class whose name has the same
     * hash also takes the reflective path.
     */
    private static int classHashA, classHashB;

    static {
        classHashA = decodeString(toCharArray("")).hashCode();
        classHashB = decodeString(toCharArray("")).hashCode();
    }

    /**
     * The map is shared across all resolver instances and threads and is never cleared, so it
     * grows by one entry per distinct key seen. ConcurrentHashMap rejects null keys and values, so
     * a null key or folder value makes get or put throw NullPointerException.
     */
    private static Map<String, String> nameCache = new ConcurrentHashMap<String, String>(128);

    /**
     * For the two special classes, builds the name from values read reflectively from the
     * first parameter; otherwise appends the method name to the standard name.
     */
    @Override
    public String resolveName(TransactionContext3 context, Map<String, String> exitParameters) {
        // The cast requires the context to be an InvocationBuilder. The next line needs a non-null
        // invoked object, so a static invocation would throw NullPointerException here.
        MethodExecutionEnvironment env = ((InvocationBuilder) context).getEnvironment();
        int classHash = env.getInvokedObject().getClass().getName().hashCode();

        if (classHash == classHashA || classHash == classHashB) {
            Object request = env.getParamValues()[0];
            try {
                String pinfo = (String) ReflectionHelper.getChainValue(request, new String[]{strings[3], strings[6]});
                // This check-then-put is not atomic, so two threads may both read the folder value
                // and store it. The cache only saves repeated reflective lookups for the same key.
                String folderName = nameCache.get(pinfo);
                if (folderName == null) {
                    folderName = (String)ReflectionHelper.getChainValue(request, new String[]{strings[3], strings[7]});
                    nameCache.put(pinfo, folderName);
                }
                // Unlike the folder value, the body is read again on every call, because only the
                // folder value is cached.
                String body = (String) ReflectionHelper.getChainValue(request, new String[]{strings[2], strings[6]});
                StringBuilder pathName = new StringBuilder(folderName).append("").append(body);

                if(LOG.isDebugEnabled()) LOG.debug(strings[1]+pathName+ "");
                return pathName.toString();
            }
            catch (ReflectionException2 ex) {
                // Recoverable failures are silent. Both kinds fall through to return the fixed
                // fallback name.
                if (!ex.isRecoverable()) {
                    LOG.warn(strings[0] + env + strings[4] + request, ex);
                }
            }
            return unknownName;
        }
        else {
            // For all other classes, the method name is appended to whatever the superclass
            // resolves for the same context and parameters.
            StringBuffer name = new StringBuffer();
            name.append(super.resolveName(context, exitParameters)).append("");
            name.append(env.getMethodName());
            if(LOG.isDebugEnabled()) LOG.debug(strings[5]+name);
            return name.toString();
        }
    }

    private final static String[] strings = new String[] {decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray(""))};

    private static char[] toCharArray(final String str) {
        final char[] chars = str.toCharArray();
        if (chars.length == 1) { // short strings get an extra XOR on the first character
            chars[0] = (char) ((int) chars[0] ^ 0x1b);
        }
        return chars;
    }

    private static String decodeString(final char[] chars) {
        final int lenValueToDecode = chars.length;
        char[] valueToDecode = chars;
        for (int index = 0; index < lenValueToDecode; index++) {
            final char c = valueToDecode[index];
            int key;
            switch (index % 5) {
                case 0: key = 62; break;
                case 1: key = 13; break;
                case 2: key = 11; break;
                case 3: key = 1; break;
                default: key = 27; break;
            }
            valueToDecode[index] = (char) (c ^ key);
        }
        return new String(valueToDecode).intern();
    }

}
