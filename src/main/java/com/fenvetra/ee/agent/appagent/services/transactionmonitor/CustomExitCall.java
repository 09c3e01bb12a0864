/*
 * Handles custom exit calls through one shared instance. onInvocation resolves an exit point name
 * from the invoked object by reflection, falling back to strings[1], stores it on the
 * CustomExitCallContext and passes the call to processExitCall in the superclass.
 * collectParameters stores the context's display name under strings[2], and buildDisplayName reads
 * the entry under that same key from the map it receives. collectExtraParameters returns the
 * single prebuilt map that holds the display value of the CUSTOM exit point type. All string
 * constants are decoded once, when the class is initialised.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class CustomExitCall extends AbstractExitCallInterceptor {

    /**
     * By use, the entries are: 0 the method invoked reflectively on the target, 1 the fallback
     * exit point name, 2 the display-name key in parameter maps, 3 the warning text and 4 the
     * exit-point-type key in properties.
     */
    private static final String[] strings = new String[]{decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))};
    private static final Logger LOGGER = Logger.getLogger(decodeString(toXorChars("")));
    private static final CustomExitCall instance;
    /**
     * The same map object is returned by every call to collectExtraParameters, so a change made by
     * any caller is seen by all later calls.
     */
    private final Map<String, String> properties = new HashMap<String, String>(1);
    private static final String[] emptyArray;


    static {
        // Static initialisers run in text order, so strings and LOGGER are already set when the
        // constructor reads strings[4] and wraps LOGGER.
        instance = new CustomExitCall();
        emptyArray = new String[0];
    }

    private CustomExitCall() {
        properties.put(strings[4], EnumUtils.toDisplayValue(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM));
        helper = new LoggerAdapter(LOGGER);
    }

    public static CustomExitCall getInstance() {
        return instance;
    }

    @Override
    public String[] getParameterNames() {
        return emptyArray;
    }

    @Override
    public String formatName(ExitCallContext exitCallContext, Object o) {
        return null;
    }

    @Override
    protected String buildDisplayName(Object o, String s, String s1, Object[] oa, Throwable throwable, Object o1, ExitCallContext exitCallContext, Map<String, String> properties, Map<String, String> stringStringMap0) {
        return properties.get(strings[2]);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected Map<String, String> collectExtraParameters(Object o, String s, String s1, Object[] oa, Throwable throwable, Object o1, ExitCallContext exitCallContext) throws Exception {
        return properties;
    }

    @Override
    public void onInvocation(Object object, String method, String callee, Object[] args, Throwable throwable, Object value, TransactionContext transactionContext, ExitCallContext context) {
        try {
            String name = lookupName(object);
            ((CustomExitCallContext) context).setExitPointName(name);
            super.processExitCall(object, method, callee, args, throwable, value, context, name);
        } catch (Exception e1) {
            LOGGER.warn(strings[3], e1);
        }
    }


    /**
     * Starts from the fallback name. The named method is invoked only when ClassLookup returns a
     * class and the object is an instance of it; a null return keeps the fallback, and a
     * non-String return throws ClassCastException to the caller.
     */
    private String lookupName(Object object)
            throws ReflectionException2, ClassNotFoundException {
        String name = strings[1];
        Class type = ClassLookup.findClass(object, LOGGER);
        if (null != type &&
                type.isAssignableFrom(object.getClass())) {
            String value = (String) ReflectionHelper.invokeMethodOf(type, object, strings[0], ReflectionHelper.DEFAULT_PARAMETER_TYPES, ReflectionHelper.DEFAULT_ARGUMENTS);
            if (null != value) {
                name = value;
            }
        }
        return name;
    }

    @Override
    protected Map<String, String> collectParameters(Object o, String s, String s1, Object[] oa, Throwable throwable, Object o1, ExitCallContext exitCallContext) throws Exception {
        // A new map is built on each call, unlike the shared properties field, so each exit call
        // carries its own display name.
        Map<String, String> properties = new HashMap<String, String>(1);
        properties.put(strings[2], exitCallContext.getDisplayName());
        return properties;
    }

    @Override
    public String formatParameter(BackendNamingStrategy namingStrategy, ExitCallContext context, Object param) {
        return null;
    }

    private final LoggerAdapter helper;


    /**
     * Applies an extra XOR with 5 only to a one-character input; longer inputs are returned
     * unchanged, ready for decodeString.
     */
    private static char[] toXorChars(String chars) {
        final char[] result = chars.toCharArray();
        if (result.length == 1) {
            result[0] = (char) (result[0] ^ 5);
        }
        return result;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, then interns the
     * result.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 57 : (i % 5 == 1 ? 65 : (i % 5 == 2 ? 121 : (i % 5 == 3 ? 109 : 5)))));
        }
        return new String(chars).intern();
    }

}
