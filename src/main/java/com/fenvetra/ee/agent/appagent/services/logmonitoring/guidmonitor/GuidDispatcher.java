/*
 * Loads a configured helper class by name through reflection, then calls that class's static
 * tracker method on method entry or its static validator method on exit. The tracker receives the
 * configured method name and the guid; the validator receives only the method name.
 * GuidMonitorConfig's strategy decides which class loader is used: the current thread's context
 * loader, or the loader of the intercepted object. dispatchEntry and dispatchExit wrap the
 * reflective calls and log any failure, so no exception reaches the instrumented code. Log texts
 * and the logger name are built during class initialization with decode(prepare(...)).
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class GuidDispatcher {
    /**
     * Messages are indexed by failure type. 0 is used for an unloadable class, 1 for any other
     * failure, and 2 for an access failure.
     */
    private static final String[] MESSAGES = {decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};
    private static final Logger LOG = Logger.getLogger(decode(prepare("")));

    /**
     * Entry path. All failures are caught here, so the caller never needs its own try block.
     */
    public static void dispatchEntry(GuidMonitorConfig config, Object bizMthd, String guid) {

        try {
            invokeTracker(config, bizMthd, guid);
        } catch (ClassNotFoundException e) {
            LOG.warn(MESSAGES[0]
                    + config.getClassName());
        } catch (IllegalAccessException e) {
            LOG.warn(MESSAGES[2]
                    + config.getTrackerMethodName());
        } catch (Throwable t) {
            LOG.warn(MESSAGES[1]);
            t.printStackTrace();
        }
    }

    /**
     * Exit path. It has the same catch structure as dispatchEntry but runs invokeValidator.
     */
    public static void dispatchExit(GuidMonitorConfig config, Object bizMthd, String guid) {

        try {
            invokeValidator(config, bizMthd, guid);
        } catch (ClassNotFoundException e) {
            LOG.warn(MESSAGES[0]
                    + config.getClassName());
        } catch (IllegalAccessException e) {
            LOG.warn(MESSAGES[2]
                    + config.getTrackerMethodName());
        } catch (Throwable t) {
            LOG.warn(MESSAGES[1]);
            t.printStackTrace();
        }
    }

    /**
     * Dynamically invoke log reporter validator.
     * The caller should handle exceptions
     */
    public static void invokeValidator(GuidMonitorConfig config, Object bizMthd, String guid) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // the validator class name
        String validatorClassName = config.getClassName();
        ClassLoaderStrategy ldrStrategy = config.getClassLoaderStrategy();

        Class validatorClass = null;
        // A null strategy would throw NullPointerException from the switch. dispatchExit catches
        // it as a Throwable.
        switch (ldrStrategy) {
            case CONTEXT_CLASS:
                // use application class loader
                validatorClass = Class.forName(validatorClassName, true, Thread.currentThread().getContextClassLoader());
                // When the shared ClassLoaderStrategy.loaderFlag is nonzero, the class is loaded
                // again through the object's loader, and that result replaces the one from the
                // context loader.
                if (ClassLoaderStrategy.loaderFlag != 0) {
                    validatorClass = Class.forName(validatorClassName, true, bizMthd.getClass().getClassLoader());
                }
                break;
            default:
                // use the class loader of the given object
                validatorClass = Class.forName(validatorClassName, true, bizMthd.getClass().getClassLoader());
                break;
        }

        // getMethod only finds public methods, including inherited ones. The parameter types must
        // match the configured array exactly, or NoSuchMethodException is thrown.
        Method tracker = validatorClass.getMethod(config.getValidatorMethodName(), config.getValidatorMethodParams());
        // The null receiver works only because the method is static; an instance method would fail
        // here.
        tracker.invoke(null, config.getMethodName());
    }

    /**
     * Dynamically invoke log reporter marker method using reflection.
     * The caller should handle exceptions
     */
    public static void invokeTracker(GuidMonitorConfig config, Object obj, String guid) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // The flag is read once at the start, so a change made during the call does not affect
        // this invocation.
        int flag = ClassLoaderStrategy.loaderFlag;
        // the log reporter class (marker) name
        String className = config.getClassName();
        ClassLoaderStrategy ldrStrategy = config.getClassLoaderStrategy();

        Class monitorClass = null;
        switch (ldrStrategy) {
            case CONTEXT_CLASS:
                // use application class loader
                monitorClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
                if (flag != 0) {
                    // Flips the shared AFastMethodInterceptor.flag. GuidMonitorConfig.reset reads
                    // this flag.
                    AFastMethodInterceptor.flag = !AFastMethodInterceptor.flag;
                    monitorClass = Class.forName(className, true, obj.getClass().getClassLoader());
                }
                break;
            default:
                // use the class loader of the given object
                monitorClass = Class.forName(className, true, obj.getClass().getClassLoader());
                break;
        }

        Method tracker = monitorClass.getMethod(config.getTrackerMethodName(), config.getTrackerMethodParams());
        // The tracker method must accept exactly two arguments: the method name and the guid.
        tracker.invoke(null, config.getMethodName(), guid);
    }

    /**
     * The char is XORed only when the input has exactly one char. Any other length is returned
     * unchanged.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x18;
        }
        return chars;
    }

    /**
     * Rewrites the array in place. Each char is XORed with a key picked by its position mod 5, so
     * index 0 and index 5 share a key.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
