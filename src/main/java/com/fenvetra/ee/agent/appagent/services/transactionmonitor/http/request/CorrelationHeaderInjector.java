/*
 * Attaches a correlation header object to a request object purely through reflection, so no
 * request or header type is needed at compile time. injectCorrelation first asks the request, via
 * isRequestTagged, whether it is already tagged. If it is not, createCorrelationObject loads the
 * header class through the request's class loader, fills it from the CookieEntry, and hands it to
 * a method on the request. setHeader uses the same tag check but passes a key and string directly.
 * All of this relies on the string table, target class name, logger and single instance built in
 * the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Sets correlation headers on request objects through reflection, skipping requests that are already tagged.
 */
public class CorrelationHeaderInjector {

    private static Logger logger;

    /**
     * Method names, class names and log messages, looked up by position; the twelve slots are
     * filled in index order in the static block.
     */
    private static final String[] stringTable;

    private static final String targetClassName;
    /**
     * Created last in the static block, so the tables and logger are already set when the instance
     * is first used.
     */
    private static final CorrelationHeaderInjector INSTANCE;

    public static final CorrelationHeaderInjector getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the target class through the object's own class loader, because the class may only be
     * visible there; returns false for null or when that loader cannot find the class.
     */
    public boolean isTargetInstance(Object o) {
        if (o == null)
            return false;

        Class targetClass = null;

        try {
            targetClass = ReflectionHelper.loadClassWith(targetClassName, false, o.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            logger.warn(stringTable[11]);
            return false;
        }


        return ReflectionHelper.isInstanceOf(targetClass, o);
    }

    /**
     * A reflection failure yields true, so a request that cannot be checked is treated as tagged
     * and every caller skips injection.
     */
    public boolean isRequestTagged(Object input) {
        try {
            return (Boolean) ReflectionHelper.invokeNoArg(input, stringTable[0]);
        } catch (ReflectionException2 e) {
            if (!e.isSilent()) {
                logger.warn(stringTable[1] + input, e);
            }

            return true;
        }
    }

    /**
     * Does nothing when the request is tagged; a header class that is missing, or a setter that
     * fails, is caught below and only logged unless the exception is silent.
     */
    public void injectCorrelation(Object input, CookieEntry cookieEntry) {
        if (isRequestTagged(input)) {
            logger.debug(stringTable[8]);

            return;
        }

        try {
            // The header must come from the request's loader so its class is the one the request's
            // setter accepts.
            ClassLoader classLoader = ClassInfoUtil.getClassLoader(input);

            Object headerObject = createCorrelationObject(cookieEntry, classLoader);

            // The setter is looked up by the header's runtime class, which is the class loaded
            // from the request's loader.
            ReflectionHelper.invokeMethodChecked(input, stringTable[9], new Class[]{headerObject.getClass()}, new Object[]{headerObject});
        } catch (ReflectionException2 e) {
            if (!e.isSilent()) {
                logger.warn(stringTable[10] + input);
            }
        }
    }

    /**
     * Mutates the caller's entry: one with max age 3600 leaves here with 0, and the header is
     * built with 0; the tag check still applies.
     */
    public void forceInjectCorrelation(Object input, CookieEntry cookieEntry) {
        cookieEntry.setMaxAge(0);
        injectCorrelation(input, cookieEntry);
    }


    /**
     * Builds the header with a (name, value) constructor, then sets path, max age and secure in
     * that order; a missing class is wrapped so the caller handles a single exception type.
     */
    private Object createCorrelationObject(CookieEntry cookieEntry, ClassLoader classLoader)
            throws ReflectionException2 {

        Class corrHeaderClass = null;

        try {
            corrHeaderClass = ReflectionHelper.loadClassWith(stringTable[5], true, classLoader);
        } catch (ClassNotFoundException e) {
            throw new ReflectionException2(e);
        }

        final Object headerObject = ReflectionHelper.instantiateWithArgs(corrHeaderClass, ReflectUtil.TWO_STRING_PARAM_TYPES, new Object[]{cookieEntry.getName(), cookieEntry.getValue()});


        ReflectionHelper.invokeMethodChecked(headerObject, stringTable[3], ReflectUtil.STRING_PARAM_TYPES, new Object[]{cookieEntry.getPath()});

        // The max age is boxed so it can travel in the Object array that matches the int parameter
        // type.
        ReflectionHelper.invokeMethodChecked(headerObject, stringTable[2], ReflectUtil.INT_PARAM_TYPES, new Object[]{Integer.valueOf(cookieEntry.getMaxAge())});

        ReflectionHelper.invokeMethodChecked(headerObject, stringTable[4], ReflectUtil.BOOLEAN_PARAM_TYPES, new Object[]{cookieEntry.isSecure()});


        return headerObject;
    }

    /**
     * Unlike injectCorrelation, this logs nothing when the request is already tagged.
     */
    public void setHeader(Object input, String key, String cookieString) {
        if (isRequestTagged(input)) {
            return;
        }

        try {
            ReflectionHelper.invokeMethodChecked(input, stringTable[7], ReflectUtil.TWO_STRING_PARAM_TYPES, new String[]{key, cookieString});
        } catch (ReflectionException2 e) {
            if (!e.isSilent()) {
                logger.warn(stringTable[6], e);
            }
        }
    }

    static {
        // The size must equal the number of assignments below, and their order fixes each index
        // used by the methods.
        final String[] a = new String[12];

        targetClassName = decodeString(
                toXorChars("")
        );

        int i = 0;

        // 0
        a[i++] = decodeString(
                toXorChars("")
        );


        // 1
        a[i++] = decodeString(
                toXorChars("")
        );

        // 2
        a[i++] = decodeString(
                toXorChars("")
        );

        // 3
        a[i++] = decodeString(
                toXorChars("")
        );

        // 4
        a[i++] = decodeString(
                toXorChars("")
        );

        // 5
        a[i++] = decodeString(
                toXorChars("")
        );

        // 6
        a[i++] = decodeString(
                toXorChars("")
        );

        // 7
        a[i++] = decodeString(
                toXorChars("")
        );

        // 8
        a[i++] = decodeString(
                toXorChars("")
        );

        // 9
        a[i++] = decodeString(
                toXorChars("")
        );

        // 10
        a[i++] = decodeString(
                toXorChars("")
        );

        // 11
        a[i++] = decodeString(
                toXorChars("")
        );

        stringTable = a;

        logger = Logger.getLogger(decodeString(
                toXorChars(""))
        );

        INSTANCE = new CorrelationHeaderInjector();
    }

    /**
     * First step of string decoding: a single-character input is XORed with a fixed value.
     */
    private static char[] toXorChars(String toChars) {

        char[] chars = toChars.toCharArray();
        // Only one-character inputs are changed here; for such an input the character is XORed
        // with 0x0f and then with 51 in decodeString, so 0x41 becomes 0x4E and then 0x7D.
        if (chars.length == 1) {
            chars[0] ^= 0x0f;
        }
        return chars;
    }

    /**
     * Decodes the characters in place with a repeating five-value XOR key and interns the result.
     */
    private static String decodeString(char[] fromChars) {
        for (int i = 0, length = fromChars.length; i < length; i++) {
            int key;
            // The key cycles by position: indexes 0 to 4 use 51, 72, 21, 64 and 15, and index 5
            // starts again at 51.
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 15;
                    break;
            }
            fromChars[i] ^= key;
        }
        // Interning makes equal decoded strings share one instance.
        return (new String(fromChars)).intern();
    }
}
