/*
 * Package-private static helpers for handling a servlet request target. shouldSkip decides whether
 * the target is excluded from monitoring based on its label, its supertypes and its annotations.
 * resolveTransactionName maps the target class name to a bean name through
 * SpringBeanResolveInterceptor and can log that mapping.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SpringBeanResolveInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

class RequestFilterHelper
{
    private static final String[] strings;
    
    static {
        strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };
    }
    
    static boolean shouldSkip(final HttpRequestInfo httpRequter) {
        // True if any one of three checks holds, tested in order with short-circuiting: the label
        // equals strings[4], the target class has a supertype named strings[2], or it carries an
        // annotation named strings[3]; the reflective checks run only when the label does not
        // match, and a null label throws.
        return httpRequter.getLabel().equals(RequestFilterHelper.strings[4]) || ReflectionHelper.hasSupertypeNamed(httpRequter.getTargetClass(), RequestFilterHelper.strings[2]) || ReflectionHelper.hasAnnotationNamed(httpRequter.getTargetClass(), RequestFilterHelper.strings[3]);
    }
    
    static String resolveTransactionName(final HttpRequestInfo httpRequster, final Logger logger, final boolean traceEvent) {
        if (traceEvent) {
            // When traceEvent is set the bean name is looked up once for this message and again
            // for the return value.
            logger.debug(String.valueOf(RequestFilterHelper.strings[0]) + httpRequster.getTargetClassName() + RequestFilterHelper.strings[1] + SpringBeanResolveInterceptor.lookupBeanName(httpRequster.getTargetClassName()));
        }
        return SpringBeanResolveInterceptor.lookupBeanName(httpRequster.getTargetClassName());
    }
    
    // Decodes an obfuscated string constant
    private static String decode(final String arg) {
        // Five-step XOR cycle with its own values, interning the result so equal constants share
        // one instance.
        final char[] array = arg.toCharArray();
        for (int index = 0; index < array.length; ++index) {
            switch (index % 5) {
                case 0: {
                    array[index] ^= (char)117;
                    continue;
                }
                case 1: {
                    array[index] ^= (char)26;
                    continue;
                }
                case 2: {
                    array[index] ^= (char)11;
                    continue;
                }
                case 3: {
                    array[index] ^= (char)126;
                    continue;
                }
                default: {
                    array[index] ^= (char)95;
                    continue;
                }
            }
        }
        return new String(array).intern();
    }
}
