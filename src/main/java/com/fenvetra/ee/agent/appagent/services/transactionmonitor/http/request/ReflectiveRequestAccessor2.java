/*
 * Reads HTTP request details from a request object whose type is not known at compile time, by
 * calling named methods through ReflectionHelper on the inherited request field or on a target
 * object obtained from it. The logger name and all method names and warning texts come from
 * lookupNames, built once at class load by passing literals through toMaskedChars and then
 * unmaskString. getRequestUri and getRequestMethod share cachedTarget, which resolveTarget fills
 * on first use, while getParameter and getContentLength call the request directly. Reflection
 * failures are logged as warnings and returned as null or -1 instead of being thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveRequestAccessor2 extends HttpRequestBase
{
    /** Cached target object. */
    private Object cachedTarget;

    private static Logger logger;
    static {
        logger = Logger.getLogger(unmaskString(toMaskedChars("")));
    }

    /**
     * Each accessor picks its method name and warning text by fixed index, so inserting or
     * reordering entries changes which method gets called.
     */
    private static final String lookupNames[] = {
        unmaskString(toMaskedChars("")),
        unmaskString(toMaskedChars("")),
        unmaskString(toMaskedChars("")),
        unmaskString(toMaskedChars("")),
        unmaskString(toMaskedChars("")),
        unmaskString(toMaskedChars("")),
        unmaskString(toMaskedChars("")),
        unmaskString(toMaskedChars("")),
        unmaskString(toMaskedChars("")),
        unmaskString(toMaskedChars(""))
    };

    /**
     * Returns the first value of the named parameter, read by reflection.
     */
    @Override
    public String getParameter(String name)
    {
        // Calls a one-String-argument method on the request, expects an array back, then reads a
        // value from its first element through a no-argument method.
        String method = lookupNames[2];
        try
        {
            // Returns null before any reflection when the inherited targetObject is null.
            if(targetObject == null)
            {
                return null;
            }
            Object args[] = new Object[]{name};
            Object value = ReflectionHelper.invokeMethodChecked(this.request, method, ReflectUtil.STRING_PARAMETER_TYPES, args);
            Object values[] = (Object[])value;
            // A null or empty array falls through to the final return null; only element zero is
            // ever read.
            if(values  != null && values.length > 0)
            {
                String valueMethod = lookupNames[4];
                Object nameValue = values[0];
                Object result = ReflectionHelper.invokeNoArg(nameValue, valueMethod);
                return (String)result;
            }
        }
        catch (ReflectionException2 ce)
        {
            // The failure is logged and the method returns null instead of passing the exception
            // on.
            logger.warn(lookupNames[3], ce);
        }
        return null;
    }

    /**
     * Getter.
     */
    @Override
    public String getRequestUri()
    {
        String accessorMethod = lookupNames[9];

        try
        {
            // Any failure while resolving the target or calling the accessor lands in the same
            // catch and yields null.
            resolveTarget();
            return (String)ReflectionHelper.invokeNoArg(cachedTarget, accessorMethod);
        }
        catch (ReflectionException2 e)
        {
            logger.warn(lookupNames[8], e);
            return null;
        }
    }

    /**
     * Getter.
     */
    @Override
    public String getRequestMethod()
    {
        String accessorMethod = lookupNames[0];
        try
        {
            // Uses the same cached target as getRequestUri, so whichever getter runs first does
            // the resolution for both.
            resolveTarget();
            return (String)ReflectionHelper.invokeNoArg(cachedTarget, accessorMethod);
        }
        catch (ReflectionException2 e)
        {
            logger.warn(lookupNames[1], e);
            return null;
        }
    }

    /**
     * Getter.
     *
     * @return int, -1 when not available
     */
    @Override
    public int getContentLength()
    {
        // Stays -1 when the length object is null or any reflective call fails.
        int ret = -1;
        String lengthObjectMethod = lookupNames[6];
        String lengthValueMethod = lookupNames[7];
        try
        {
            Object clObj = ReflectionHelper.invokeNoArg(this.request, lengthObjectMethod);
            if(clObj != null)
            {
                Object retO = ReflectionHelper.invokeNoArg(clObj, lengthValueMethod);
                Long l = (Long)retO;
                // The Long is narrowed to int, which keeps only its low 32 bits.
                ret = new Long(l.longValue()).intValue();

            }
        }
        catch (ReflectionException2 e)
        {
            logger.warn(lookupNames[1], e);
        }
        return ret;
    }

    /**
     * The query string is not read from the request; it is always empty.
     */
    @Override
    public String getQueryString()
    {
        return "";
    }

    /**
     * The scheme is not read from the request either; it is always empty.
     */
    @Override
    public String getScheme()
    {
        return "";
    }

    /**
     * Resolves the wrapped target from the request once and caches it.
     *
     * @throws ReflectionException2
     */
    private void resolveTarget() throws ReflectionException2
    {
        // Resolution runs only while cachedTarget is null, so a null result is retried on the next
        // call; nothing in this class ever clears a resolved target.
        if(cachedTarget == null)
        {
            String targetMethod = lookupNames[5];
            cachedTarget = ReflectionHelper.invokeNoArg(this.request, targetMethod);
        }
    }

    /*
     * Single-character literals get an extra XOR before decoding.
     */
    private static char[] toMaskedChars(String str)
    {
        char[] chars = str.toCharArray();
        // Only one-character inputs are changed here; combined with unmaskString's key of 0x7f at
        // index 0, a single character ends up XORed with 0x6f ^ 0x7f = 0x10.
        if (chars.length == 1)
        {
            chars[0] = (char)(chars[0] ^ 0x6f);
        }
        return chars;
    }

    /*
     * Decodes a masked string constant.
     */
    private static String unmaskString(char[] chars)
    {
        int key;
        for (int i = 0, len = chars.length; i < len; i++) {
            // The key repeats every five characters, chosen by index mod 5; for example index 7
            // gives 7 % 5 = 2 and so key 0x6c.
            key = (
                i % 5 == 0 ?
                    0x7f : i % 5 == 1 ?
                    0x37 : i % 5 == 2 ?
                    0x6c : i % 5 == 3 ?
                    0x44 :
                    0x6f
            );
            // The array passed in is overwritten in place before the String is built from it.
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
