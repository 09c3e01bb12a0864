/*
 * Looks up a class by trying each name in classNames through the invoked object's class loader,
 * and uses it to read a name from invoked objects. findClass stops at the first name that loads
 * and caches that class in a static weak reference. When no name loads it sets classNotFound, so
 * later calls skip the search, and classLoaded keeps the failure error to one log entry.
 * getInvokedObjectName calls findClass and asks matching objects for their name by reflection.
 * getInvokedName walks from a no-arg method result, through a field, to a one-parameter method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationBuilder;
import com.fenvetra.ee.agent.util.reflect.ReflectionAccessException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;

/**
 * Loads one of a fixed set of classes through the invoked object's class loader and caches the result.
 */

public class ClassLookup {


    private static final Class[] objectParamTypes;

    /**
     * Held weakly, so the cache does not by itself keep the class reachable. Once the reference is
     * cleared, findClass searches again unless classNotFound is set.
     */
    private static volatile WeakReference<Class> cachedClass;

    private static volatile boolean classLoaded;

    private static final String[] classNames;

    /**
     * Set after every search. When true, findClass returns the cached value without searching, so
     * a failed lookup is not retried.
     */
    private static boolean classNotFound;

    private static final String[] strings = {decode(toKeyedChars("")), decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars(""))};

    static
    {
        objectParamTypes = new Class[] { Object.class };
        
        cachedClass = new WeakReference(null);

        classLoaded = false;

        classNames = new String[] { decode(toKeyedChars("")),
                decode(toKeyedChars("")) };

    }
    
/**
 * Returns the cached class while it is still reachable. Otherwise, unless an earlier search found
 * nothing, it tries each name in order with the invoked object's loader.
 */
public static Class findClass(Object invoked, Logger logger){
        	
        Class foundClass = cachedClass.get();
        
        if(null==foundClass && !classNotFound){
        	
            ClassLoader serverClassLoader = invoked.getClass().getClassLoader();

            for (String className : classNames) {
                try {
                    foundClass = ReflectionHelper.loadClassWith(className, false, serverClassLoader);

                    cachedClass = new WeakReference(foundClass);

                    if (logger.isDebugEnabled()) logger.debug(strings[4] + className);

                    break;
                }
                catch (ClassNotFoundException ex) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(ex.toString() + strings[3], ex);
                    }

                    // With abortFlag set, the first ClassNotFoundException ends the search and the
                    // remaining names are not tried.
                    if (PojoMatchPointConfigurer.abortFlag) {
                        break;
                    }
                }
            }
            classNotFound = (foundClass == null);

            // classLoaded ensures the error is logged only for the first failed search.
            if ((classNotFound) && (!classLoaded)) {
                classLoaded = true;

                logger.error(strings[5]);
            }
            return foundClass;
        }
        return foundClass;
       
    }

    /**
     * Reads the name from the first argument, so an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getInvokedName(Object[] invokedArguments)
            throws ReflectionAccessException
    {
        return getInvokedName(invokedArguments[0]);
    }

    /**
     * Returns null when the object, the no-arg method's result or the field value is null.
     * Otherwise it invokes a method declared with one Object parameter, passing
     * HeaderBuilder.EMPTY_ARGS, and casts the result to String.
     */
    public static String getInvokedName(Object methodObject)
            throws ReflectionAccessException
    {
        Object o = methodObject;

        if (null != o) {
            Object obj = ReflectionHelper.invokeNoArgMethod(o, strings[2]);

            if (null != obj) {
                o = ReflectionHelper.getFieldValue(obj, strings[0]);

                if (null != o)
                {
                    return (String)ReflectionHelper.invokeMethodChecked(o, strings[1], objectParamTypes, HeaderBuilder.EMPTY_ARGS);
                }
            }
        }

        return null;
    }

    /**
     * Returns the name reported through the looked-up class when the invoked object is an instance of it,
     * otherwise the simple class name of the invoked object with a suffix.
     */
    public static String getInvokedObjectName(InvocationBuilder context, Logger logger)	
    {
        // Kept as the result when a ReflectionAccessException occurs before any name is read.
        String invokedObjectName = strings[7];
        Object invokedObject = context.getInvocation().getInvokedObject();

        try {
            Class c = findClass(invokedObject, logger);

            // A null class, or an object that is not an instance of it, falls through to the
            // simple class name plus suffix.
            if ((null != c) && (c.isAssignableFrom(invokedObject.getClass()))) {
                String name = (String)ReflectionHelper.invokeMethodOf(c, invokedObject, strings[9], ReflectionHelper.NO_PARAM_TYPES, ReflectionHelper.NO_ARGS);
                if (null != name) {
                    invokedObjectName = name;
                }
                // With abortFlag set, even a name just read is replaced by the simple class name
                // plus suffix below.
                if (!(PojoMatchPointConfigurer.abortFlag)) {
                    return invokedObjectName;
                }

            }

            invokedObjectName = invokedObject.getClass().getSimpleName() + strings[8];
        }
        catch (ReflectionAccessException ex2)
        {
            // A ReflectionAccessException from the reflective call is logged, and the default name
            // from strings[7] is returned.
            logger.error(strings[6], ex2);
        }
        return invokedObjectName;
    }

    // first step of the string table decoding
    private static char[] toKeyedChars(String s) {
        // Only a one-character input is XORed with 0x3a before decode; any other length passes
        // through unchanged.
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x3a;
        }
        return cs;
    }

    // XOR-decodes a string table entry with a five-value key
    private static String decode(char[] cs) {
        // The key cycles through 42, 24, 77, 70 and 58 by index mod 5. For example, index 6 gives
        // 6 % 5 = 1 and so uses 24.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 58;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
