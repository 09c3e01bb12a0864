/*
 * Registers the EUMInjectedFilter class with a container through reflection, by two routes.
 * installFilter asks the given object for its class loader, defines the filter classes in that
 * loader, and then calls a five-argument method on the object that names the filter class.
 * setupFilter starts from a servlet context: it builds a manager object in the loader the context
 * returns, falling back to a constructor that also takes the server object, configures it with
 * three calls, attaches it to the context, and only then defines the filter classes. Both methods
 * catch every exception and log it rather than throwing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMInjectedFilter;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;

public class EumFilterInstaller implements InvocationHandler {

    private static final Logger logger;

    private static final String[] strings;
    private static final Class[] paramTypes;
    private static final String[] stringArgs;

    /**
     * ReflectiveFieldReader.callBoolLongSetter increments this field when
     * AFastMethodInterceptor.toggleFlag is set.
     */
    public static int counter;
    public static int instanceCount = 0;

    static {
        strings = new String[] {
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars(""))
        };
        logger = Logger.getLogger(decodeString(toXorChars("")));
        // These types match, in order, the five arguments passed at the invoke call below: two
        // strings, two string arrays and a map.
        paramTypes = new Class[] {String.class, String.class, String[].class, String[].class, Map.class};
        stringArgs = new String[] {decodeString(toXorChars(""))};
    }

    public static void installFilter(Object pool) {
        // The result is cast to ClassLoader, so a different return type fails here. On any failure
        // the method logs and returns before the registration step, so the filter is never named
        // to an object whose loader lacks its classes.
        try { EUMInjector.injectFilterClasses((ClassLoader) ReflectionHelper.invokeNoArg(pool, strings[0])); }
        catch (Exception e) { logger.error(strings[2], e); return; }
        try {
            // findMethod can return null, in which case nothing is registered and nothing is
            // logged.
            Method method = ReflectionHelper.findMethod(pool.getClass().getName(), strings[1], pool, paramTypes);
            if (method != null) {
                // setAccessible lets the call go through when the found method is not public.
                method.setAccessible(true);
                // Arguments are a fixed name, the filter's class name, a one-element string array,
                // and null for both the second string array and the map.
                method.invoke(pool, strings[4],
                        EUMInjectedFilter.class.getName(),
                        stringArgs, null, null);
            }
        } catch (Exception e) {
            // Only the class name goes to the logger; the exception's stack trace goes to standard
            // error.
            logger.error(strings[3] + pool.getClass().getName());
            e.printStackTrace();
        }
    }

    // First step of decoding an obfuscated string literal.
    private static char[] toXorChars(String string) {
        char[] xorChars = string.toCharArray();
        if(xorChars.length == 1)
        {
            xorChars[0] ^= 35;
        }
        return xorChars;
    }

    // Second step: XORs the characters with a repeating five-value key.
    private static String decodeString(char[] s) {
        for (int i = 0, len = s.length; i < len; i++)
        {
            char c = s[i];
            switch(i % 5)
            {
                case 0: c ^= 48; break;
                case 1: c ^= 126; break;
                case 2: c ^= 116; break;
                case 3: c ^= 116; break;
                default: c ^= 35;
            }
            s[i] = c;
        }
        return new String(s).intern();
    }

    public static void setupFilter(Object servletContext, Object appServer) {
        try {
            ReflectiveInvoker serviceRef = new ReflectiveInvoker(servletContext);
            // The manager class and the server type are both resolved in this loader, so they
            // match the classes the context itself uses.
            ClassLoader classLoader = (ClassLoader) serviceRef.invokeMethod(setupStrings[6],
                    null);
            ClassHandle servMgr = new ClassHandle(setupStrings[0], classLoader);
            ReflectiveInvoker serviceManager = null;

            try {
                // A NoSuchMethodException from this first constructor attempt leads to the
                // fallback below; any other exception skips straight to the outer catch.
                serviceManager = servMgr.newInstance(null, setupStrings[3]);
            } catch (NoSuchMethodException e) {
                // fall back to the constructor that also takes the server object
                logger.warn(setupStrings[5]);
                // Class.forName with initialize set to true loads the server type in the context's
                // loader, so the two-parameter constructor signature, a String plus that type, can
                // be matched.
                Class mgr = Class.forName(setupStrings[4], true, classLoader);
                serviceManager = servMgr.newInstance(new Class[]{
                        String.class, mgr
                }, setupStrings[3], appServer);
                logger.info(setupStrings[11]);
            }

            // The three configuration calls pass, in order, the filter's class name, a single int
            // array holding 0, and the same name given to the constructor.
            serviceManager.invokeMethod(setupStrings[2], (Class[]) null,
                    EUMInjectedFilter.class.getName());
            serviceManager.invokeMethod(setupStrings[12], (Class[]) null, new Object[]{new int[]{0}});
            serviceManager.invokeMethod(setupStrings[7], (Class[]) null,
                    setupStrings[3]);

            // getTarget unwraps the invoker, so the context receives the manager object itself,
            // typed by a class from the context's loader.
            new ReflectiveInvoker(servletContext).invokeMethod(setupStrings[8],
                    new Class[]{String.class, Class.forName(setupStrings[10], true, classLoader)
                    }, setupStrings[9], ReflectiveInvoker.getTarget(serviceManager));
            //now make sure the filter classes are defined in the classloader
            EUMInjector.injectFilterClasses(classLoader);
        } catch (Exception e) {
            logger.error(setupStrings[1], e);
        }
    }

    /**
     * Every call on a proxy backed by this handler does nothing and returns null.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws
                                                                     Throwable {
        return null;
    }

    private static char[] toSetupXorChars(String a) {
        int size = a.length();
        char[] chars = a.toCharArray();
        if (size == 1) {
            chars[0] ^= 2;
        }

        return chars;
    }

    // XOR-decodes an obfuscated string with a five-character repeating key
    private static String decodeSetupString(char[] param) {
        char[] bytes = param;
        for (int x = 0; x < bytes.length; x++) {
            int key;
            switch (x % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 2;
                    break;
            }
            bytes[x] ^= key;
        }
        return (new String(
                bytes)).intern();
    }

    /**
     * This array is initialized in textual order, after the static block at the top of the class;
     * only setupFilter reads it, and that runs after class initialization, so indices 0 to 12 are
     * filled by then.
     */
    private static final String[] setupStrings = new String[]{decodeSetupString(
            toSetupXorChars("")),
            decodeSetupString(
                    toSetupXorChars("")),
            decodeSetupString(
                    toSetupXorChars("")),
            decodeSetupString(
                    toSetupXorChars("")),
            decodeSetupString(
                    toSetupXorChars("")),
            decodeSetupString(
                    toSetupXorChars("")),
            decodeSetupString(
                    toSetupXorChars("")),
            decodeSetupString(
                    toSetupXorChars("")),
            decodeSetupString(
                    toSetupXorChars("")),
            decodeSetupString(
                    toSetupXorChars("")),
            decodeSetupString(
                    toSetupXorChars("")),
            decodeSetupString(
                    toSetupXorChars("")),
            decodeSetupString(
                    toSetupXorChars("")),
    };
}
