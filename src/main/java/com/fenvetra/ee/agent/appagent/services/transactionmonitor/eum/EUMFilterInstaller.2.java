package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMInjectedFilter;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class EUMFilterInstaller implements InvocationHandler {

    private static final Logger log = Logger.getLogger(decodeString(toXorChars("")));
    public static int instanceCount = 0;

    public static void setupFilter(Object servletContext, Object appServer) {
        try {
            ReflectiveInvoker serviceRef = new ReflectiveInvoker(servletContext);
            ClassLoader classLoader = (ClassLoader) serviceRef.invokeMethod(strings[6],
                    null);
            ClassHandle servMgr = new ClassHandle(strings[0], classLoader);
            ReflectiveInvoker serviceManager = null;

            try {
                serviceManager = servMgr.newInstance(null, strings[3]);
            } catch (NoSuchMethodException e) {
                // fall back to the constructor that also takes the server object
                log.warn(strings[5]);
                Class mgr = Class.forName(strings[4], true, classLoader);
                serviceManager = servMgr.newInstance(new Class[]{
                        String.class, mgr
                }, strings[3], appServer);
                log.info(strings[11]);
            }

            serviceManager.invokeMethod(strings[2], (Class[]) null,
                    EUMInjectedFilter.class.getName());
            serviceManager.invokeMethod(strings[12], (Class[]) null, new Object[]{new int[]{0}});
            serviceManager.invokeMethod(strings[7], (Class[]) null,
                    strings[3]);

            new ReflectiveInvoker(servletContext).invokeMethod(strings[8],
                    new Class[]{String.class, Class.forName(strings[10], true, classLoader)
                    }, strings[9], ReflectiveInvoker.getTarget(serviceManager));
            //now make sure the filter classes are defined in the classloader
            EUMInjector.injectFilterClasses(classLoader);
        } catch (Exception e) {
            log.error(strings[1], e);
        }
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws
                                                                     Throwable {
        return null;
    }

    private static char[] toXorChars(String a) {
        int size = a.length();
        char[] chars = a.toCharArray();
        if (size == 1) {
            chars[0] ^= 2;
        }

        return chars;
    }

    // XOR-decodes an obfuscated string with a five-character repeating key
    private static String decodeString(char[] param) {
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

    private static final String[] strings = new String[]{decodeString(
            toXorChars("")),
            decodeString(
                    toXorChars("")),
            decodeString(
                    toXorChars("")),
            decodeString(
                    toXorChars("")),
            decodeString(
                    toXorChars("")),
            decodeString(
                    toXorChars("")),
            decodeString(
                    toXorChars("")),
            decodeString(
                    toXorChars("")),
            decodeString(
                    toXorChars("")),
            decodeString(
                    toXorChars("")),
            decodeString(
                    toXorChars("")),
            decodeString(
                    toXorChars("")),
            decodeString(
                    toXorChars("")),
    };
}
