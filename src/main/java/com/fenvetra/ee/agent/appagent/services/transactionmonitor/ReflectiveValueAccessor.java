/*
 * Reads and writes values on an arbitrary object by reflection, steered by a RuntimeFlags model. A
 * non-empty method path takes precedence over a field name. A non-null key type switches method
 * access to a keyed form: a (key, value) setter or a one-argument getter taking the key. readValue
 * renders results with toString and turns lookup failures into logged nulls, while applySetter and
 * invokeStringMethod let reflection exceptions reach the caller. isBackgroundThread caches, per
 * thread, whether the thread's name starts with either of two fixed prefixes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomActivityHelper;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * This class provides a reflection-based way to examine data on a POJO, using a
 * simple naming convention to describe path lookup and method/value.
 * <p/>
 * Getters can use complex paths.
 * Setters have to use simple accesses.
 */
public class ReflectiveValueAccessor {

    private static final Logger logger =
            Logger.getLogger(decodeString(toXorChars("")));

    public static final String NAME = decodeString(toXorChars(""));


    private static final String[] messages = new String[]{
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),

    };

    /**
     * The string runtimeValue is converted to the model's value type by wrapStringArgument before
     * any method call. With no key type the method takes one argument; otherwise it takes (key
     * type, value type), and xKey is passed as the key. The field branch hands the raw string to
     * setFieldValue without that conversion. If both method path and field name are empty, the
     * call does nothing.
     */
    public static void applySetter(Object obj,
                                   RuntimeFlags model,
                                   String xKey, String runtimeValue)
            throws Exception {

        if (logger.isDebugEnabled()) {
            // model must be non-null: it is dereferenced here when debug is on and again below in
            // every case.
            logger.debug(messages[13] + model.getKeyType());
        }

        if (StringUtils.isNotEmpty(model.getMethodPath())) {
            Class keyValueType = model.getKeyType();
            if (null == keyValueType) {
                Class<?> clazz = model.getValueType();
                Object runtimeValueObj =
                        CustomActivityHelper.wrapStringArgument(clazz, runtimeValue);
                ReflectionHelper.invokeMethodChecked(obj,
                        model.getMethodPath(),
                        new Class[]{clazz},
                        new Object[]{runtimeValueObj});
            } else {
                Class<?> clazz = model.getValueType();

                Object runtimeValueObj =
                        CustomActivityHelper.wrapStringArgument(clazz, runtimeValue);

                ReflectionHelper.invokeMethodChecked(obj,
                        model.getMethodPath(),
                        new Class[]{keyValueType, clazz},
                        new Object[]{xKey, runtimeValueObj});

                if (logger.isDebugEnabled()) {
                    logger.debug(messages[11] +
                            model.getMethodPath());
                }
            }

        } else if (StringUtils.isNotEmpty(model.getFieldName())) {
            // Only reached when the method path is empty, so a model carrying both a path and a
            // field name always goes through the method.
            ReflectionHelper.setFieldValue(obj, model.getFieldName(), runtimeValue, true);

            if (logger.isDebugEnabled()) {
                logger.debug(messages[12] +
                        model.getFieldName());
            }
        }
    }

    /**
     * Returns null in three cases: when neither a path nor a field is set, when the looked-up
     * value is null, or when the lookup throws. Lookup exceptions are logged here, not rethrown.
     */
    public static String readValue(Object obj, RuntimeFlags model)
            throws Exception {
        if (StringUtils.isNotEmpty(model.getMethodPath())) {
            String rv = null;
            Class<?> mapKeyType = model.getKeyType();
            if (null == mapKeyType) {
                try {
                    // With no key type, the path is resolved by getPathValue rather than invoked
                    // as a single method, which is the route the class comment describes for
                    // complex getter paths.
                    Object value =
                            ReflectionHelper.getPathValue(obj,
                                    model.getMethodPath());
                    if (logger.isDebugEnabled()) {
                        logger.debug(messages[2] +
                                model.getMethodPath() +
                                messages[6] +
                                value);
                    }

                    if (null != value) {
                        rv = value.toString();
                    }
                } catch (Exception e) {
                    logger.error(messages[10] + e);
                    // The error line carries only the exception's text; the exception itself is
                    // logged at debug level.
                    logger.debug(e);
                }
            } else {
                // A fixed default key from the messages table is used unless the model supplies a
                // non-empty key value.
                String xKey = messages[8];
                if (StringUtils.isNotEmpty(model.getKeyValue())) {
                    xKey = model.getKeyValue();
                }
                try {
                    Object value =
                            ReflectionHelper.invokeMethodChecked(obj, model.getMethodPath(),
                                    new Class[]{mapKeyType}, new Object[]{xKey});
                    if (logger.isDebugEnabled()) {
                        logger.debug(messages[7] +
                                model.getMethodPath() +
                                messages[5] +
                                mapKeyType +
                                messages[3] +
                                xKey +
                                messages[6] +
                                value);
                    }

                    if (null != value) {
                        rv = value.toString();
                    }
                } catch (Exception e) {
                    logger.error(messages[10] + e);
                    logger.debug(e);
                }
            }

            return rv;
        } else if (StringUtils.isNotEmpty(model.getFieldName())) {
            try {
                // The field value is cast to String, so a non-String field raises
                // ClassCastException, which the catch below turns into a logged null.
                String stringValue =
                        (String) ReflectionHelper.getFieldValueChecked(obj,
                                model.getFieldName(), true);
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[9] +
                            model.getFieldName() + messages[6] + stringValue);
                }

                return stringValue;
            } catch (Exception e) {
                logger.error(messages[4] + model.getFieldName(), e);
                return null;
            }
        }

        return null;
    }

    /**
     * Invokes the method at the given path with a single key argument and
     * returns the result as a String, or null if the result is null.
     */
    public static String invokeStringMethod(Object src,
                                            Class<?> mapKeyType,
                                            String methodPath,
                                            String xKey) throws Exception {
        // Unlike readValue, this does not catch: any reflection failure propagates to the caller.
        Object o = ReflectionHelper.invokeMethodChecked(src, methodPath,
                new Class[]{mapKeyType}, new Object[]{xKey});

        if (null != o) {
            return o.toString();
        } else return null;
    }

    /**
     * Caches per thread whether the current thread's name starts with one of
     * the known prefixes.
     */
    private static final ThreadLocal<Boolean> backgroundFlags =
            new ThreadLocal<Boolean>();

    /**
     * Each thread's name is tested only on its first call; a thread renamed afterwards keeps its
     * first answer until its ThreadLocal entry goes away.
     */
    public static boolean isBackgroundThread() {
        Boolean val = backgroundFlags.get();
        if (null == val) {
            backgroundFlags.set(val = new Boolean((Thread.currentThread().getName().startsWith(messages[0])
                    || Thread.currentThread().getName().startsWith(messages[1]))));
        }
        return val.booleanValue();
    }


    /**
     * Alters the character only for input of exactly one character; other lengths pass through
     * unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x25;
        }
        return cs;
    }

    /**
     * XORs each character in place with a key picked by index mod 5 and returns the interned
     * String built from the modified array.
     */
    private static String decodeString(char[] y) {
        for (int i = 0, l = y.length; i < l; ++i) {
            y[i] ^= ((char) ((char) i % 5) == 0) ? (54) : (((char) i % 5) == 1) ? (16) : (((char) i % 5) == 2) ? (50) : (((char) i % 5) == 3) ? (13) : (37);
        }
        return (new String(y)).intern();
    }
}
