/*
 * Reads web-service names and addresses from a target object by calling named no-argument methods
 * on it through ReflectionHelper. It also offers static helpers that call a named getter, setter
 * or field on any object. Each accessor walks a short chain of reflective calls. A
 * ReflectionException2 becomes a warning (unless the exception is silent) plus an empty-string or
 * null result. The method names, log prefixes and logger name are built once in the static block
 * through toChars and decode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class ReflectiveWebServiceInfo implements NameAccessor {

    private static final Logger logger;

    public static final String PLACEHOLDER;
    public static final String SIMPLE_NAME_METHOD;
    public static final String URI_METHOD;
    public static final String HOST_METHOD;
    public static final String VALUE_METHOD;
    public static final String SUFFIX;

    private Object target;

    public static boolean toggleFlag;

    private static final String[] strings;

    static {
        String[] strs = new String[7];
        PLACEHOLDER = decode(toChars(""));
        SIMPLE_NAME_METHOD = decode(toChars(""));
        VALUE_METHOD = decode(toChars(""));
        URI_METHOD = decode(toChars(""));
        SUFFIX = decode(toChars(""));
        HOST_METHOD = decode(toChars(""));
        strs[0] = decode(toChars(""));
        strs[1] = decode(toChars(""));
        strs[2] = decode(toChars(""));
        strs[3] = decode(toChars(""));
        strs[4] = decode(toChars(""));
        strs[5] = decode(toChars(""));
        strs[6] = decode(toChars(""));
        strings = strs;
        logger = Logger.getLogger(decode(toChars("")));
    }

    public ReflectiveWebServiceInfo(Object target) {
        this.target = target;
    }

    public String getSimpleName() {
        try {
            // Two hops: SIMPLE_NAME_METHOD on the target gives an intermediate object, and
            // VALUE_METHOD on that gives the name. The catch handles only ReflectionException2, so
            // a non-String value ends in ClassCastException.
            Object nameObj = ReflectionHelper.invokeNoArgMethod(target, SIMPLE_NAME_METHOD);
            Object valueObj = ReflectionHelper.invokeNoArgMethod(nameObj, VALUE_METHOD);
            return (String)valueObj;
        } catch(ReflectionException2 ex) {
            if(!ex.isSilent())
                logger.warn(strings[2] + ex.getMessage(), ex);
            return "";
        }
    }

    public String getClassName() {
        boolean flag = toggleFlag;
        // The result is the simple name plus SUFFIX, so when getSimpleName fails the result is
        // SUFFIX alone. toggleFlag never affects the returned name; it is only inverted while
        // AFastMethodInterceptor.toggleEnabled is set.
        String simpleName = getSimpleName();
        String className = simpleName + SUFFIX;
        if (AFastMethodInterceptor.toggleEnabled) {
            toggleFlag = !flag;
        }
        return className;
    }

    public String getRequestUri() {
        try {
            Object nameObj = ReflectionHelper.invokeNoArgMethod(target, URI_METHOD);
            Object valueObj = ReflectionHelper.invokeNoArgMethod(nameObj, VALUE_METHOD);
            // Unlike getSimpleName, the value is handed to WebServiceReflector.getValueString
            // instead of being cast.
            return WebServiceReflector.getValueString(valueObj);
        } catch(ReflectionException2 ex) {
            if(!ex.isSilent())
                logger.warn(strings[0] + ex.getMessage(), ex);
            return "";
        }
    }

    public String getHostName() {
        try {
            // Any Throwable from the resolver, errors included, is rethrown wrapped in
            // UnsupportedOperationException rather than turned into an empty string.
            return ServiceEndpointInfo.resolveClassName(target);
        } catch (Throwable ex) {
            throw new UnsupportedOperationException(ex);
        }
    }

    public String getOperationName() {
        throw new UnsupportedOperationException();
    }

    public String getTargetName() {
        try {
            String value = (String)ReflectionHelper.invokeNoArgMethod(target, HOST_METHOD);
            return value != null ? value : "";
        } catch(ReflectionException2 ex) {
            if(!ex.isSilent())
                logger.warn(strings[1] + ex.getMessage(), ex);
            return "";
        }
    }

    public static Object getValue(Object key, String name) {
        try {
            // Calls the method named strings[3] with one String parameter. On failure the caller
            // gets null, which looks the same as a method that returned null.
            return ReflectionHelper.invokeMethodChecked(key, strings[3], ReflectUtil.STRING_PARAM, new Object[] {
                    name
            });
        } catch (ReflectionException2 ex) {
            if (!ex.isSilent()) {
                logger.warn(strings[4], ex);
            }
            return null;
        }
    }

    public static void setValue(Object source, String name, Object value) {
        try {
            // Calls the method named strings[5] with (String, Object) parameters; a failure is
            // only logged, so the caller gets no sign that nothing was stored.
            ReflectionHelper.invokeMethodChecked(source, strings[5], ReflectUtil.STRING_OBJECT_PARAMS, new Object[]{name, value});
        } catch (ReflectionException2 ex) {
            if (!ex.isSilent()) {
                logger.warn(strings[6], ex);
            }
        }
    }

    /**
     * lookup and getPropertyValue delegate to getValue, and assign and setProperty delegate to
     * setValue; assign merely narrows the value to String.
     */
    public static Object lookup(Object source, String name) {
        return getValue(source, name);
    }

    public static Object getPropertyValue(Object source, String name) {
        return getValue(source, name);
    }

    public static void assign(Object target, String name, String value) {
        setValue(target, name, value);
    }

    public static void setProperty(Object target, String name, Object value) {
        setValue(target, name, value);
    }

    public static void setFieldValue(Object target, String fieldName, Map value) {
        try {
            ReflectionHelper.setFieldValue(target, fieldName, value, false);
        } catch (ReflectionException2 ex) {
            if (!ex.isSilent()) {
                logger.warn("Could not set field " + fieldName + " of " + target.getClass().getName(), ex);
            }
        }
    }

    /**
     * Only a one-character string is changed: its character is XORed with 'P' here and again with
     * 109 at index 0 in decode.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 'P';
        }

        return chars;
    }

    /**
     * XORs each character in place with a key picked by index modulo 5, so indexes 0 and 5 share a
     * key. The result is interned, so equal strings share one instance.
     */
    private static String decode(char[] input) {
        for (int i = 0, l = input.length; l > i; ++i) {
            int dl;
            switch (i % 5) {
                case 0:
                    dl = 109;
                    break;
                case 1:
                    dl = 75;
                    break;
                case 2:
                    dl = 16;
                    break;
                case 3:
                    dl = 'c';
                    break;
                default:
                    dl = 'P';
            }
            input[i] ^= (char) dl;
        }
        return new String(input).intern();
    }
}
