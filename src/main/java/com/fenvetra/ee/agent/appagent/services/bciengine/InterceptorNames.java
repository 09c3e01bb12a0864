/*
 * Maps interceptor classes to display names and caches each result under the class name in a
 * shared concurrent map. On a cache miss it instantiates the class and asks the instance for its
 * name; if that fails, it caches and returns the class name itself.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.ConcurrentHashMap;

public class InterceptorNames {
    /**
     * Shared by all callers; two threads that miss at the same moment may both instantiate the
     * class, and the last put wins.
     */
    private static ConcurrentHashMap<String, String> nameCache = new ConcurrentHashMap<String, String>(128);
    
    private static Logger logger = Logger.getLogger(decodeChars("".toCharArray()));

    public static String getInterceptorName(Class<? extends AMethodInterceptor> name) {
        String interceptorName = nameCache.get(name.getName());

        if (interceptorName != null) {
            return interceptorName;
        }

        try {
            AMethodInterceptor methodInterceptor = name.newInstance();

            interceptorName = methodInterceptor.getName();
            // put name in map. ConcurrentHashMap does not accept null values
            nameCache.put(name.getName(), interceptorName);
        } catch (Throwable e) {
            // if instantiation fails then use the class name
            logger.warn(e.getMessage(), e);
            // Also reached when getName returns null, because the put above then throws
            // NullPointerException and the class name is used instead.
            interceptorName = name.getName();
            // put name in map. ConcurrentHashMap does not accept null values
            nameCache.put(interceptorName, interceptorName);
        }

        return interceptorName;
    }

    private static String decodeChars(char[] encoded) {
        for (int i = 0, length = encoded.length; i < length; i++) {
            encoded[i] = (char) (encoded[i] ^ (char) switch (i % 5) {
                case 0:
                    yield 85;
                case 1:
                    yield 27;
                case 2:
                    yield 11;
                case 3:
                    yield 108;
                default:
                    yield 109;
            });
        }

        return new String(encoded).intern();
    }
}
