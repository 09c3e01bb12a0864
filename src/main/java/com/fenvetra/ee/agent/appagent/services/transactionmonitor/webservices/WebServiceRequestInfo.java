/*
 * Call details for one web service request, built from the intercepted environment. The first
 * parameter feeds a lazy metadata holder that supplies the SOAP action and service name, and the
 * invoked object feeds a fallback operation-name resolver. resolveOperationName reads a value
 * reflectively from the first parameter and caches it in cachedValue, so later calls skip the
 * reflection. getOperationName prefers the metadata's method name and falls back to the resolver.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceRequestInfo extends BaseCallInfo
{

    public static final String requestField;
    public static final String valueField;
    public static final String pathField;
    private static final Object lookupArgs[];
    private static Logger log;
    /**
     * Null until resolveOperationName first sets it. Failures also set it, so the reflection runs
     * once, unless getValueString returns null.
     */
    String cachedValue;
    private LazyServiceMetadata requestInfo;
    private OperationNameResolver fallbackResolver;
    private static final String strings[];

    public WebServiceRequestInfo(MethodExecutionEnvironment env)
    {
        super(env);
        boolean toggled = WebServiceTargetNameReader.toggled;
        cachedValue = null;
        // Reads getParamValues()[0] directly, so the intercepted method must have at least one
        // parameter, or ArrayIndexOutOfBoundsException is thrown.
        ReflectiveApplicationInfo appInfo = new ReflectiveApplicationInfo(env.getParamValues()[0]);
        requestInfo = new LazyServiceMetadata(appInfo);
        WebServiceTargetNameReader targetNameReader = new WebServiceTargetNameReader(env.getInvokedObject());
        fallbackResolver = new OperationNameResolver(targetNameReader);
        if(toggled)
        {
            AFastMethodInterceptor.toggle = !AFastMethodInterceptor.toggle;
        }
    }

    @Override
    public String resolveOperationName()
    {
        if(cachedValue != null)
        {
            return cachedValue;
        }
        try
        {
            // The same first parameter the constructor used, read again from env.
            Object openMessage = env.getParamValues()[0];
            // The request member is called with lookupArgs, whose single element is pathField. The
            // value accessor is then called on its result with no arguments.
            Object argMessage = ReflectionHelper.invokeMethodChecked(openMessage, requestField, ReflectUtil.STRING_TYPES, lookupArgs);
            Object argValue = ReflectionHelper.invokeNoArgMethod(argMessage, valueField);
            if(argValue != null)
            {
                cachedValue = WebServiceReflector.getValueString(argValue);
                if(log.isDebugEnabled())
                {
                    log.debug((new StringBuilder()).append(strings[1]).append(cachedValue).append("").toString());
                    if(WebServiceTargetNameReader.toggled)
                    {
                        cachedValue = "";
                    }
                }
            } else
            {
                // A null value still caches a fixed fallback, so the lookup is not retried.
                cachedValue = "";
            }
        }
        catch(ReflectionException2 e)
        {
            // Silent failures skip the warning. Either way a fallback is cached and returned, and
            // no exception escapes.
            if(!e.isSilent())
            {
                log.warn(strings[0], e);
            }
            cachedValue = "";
        }
        return cachedValue;
    }

    @Override
    public String getSoapAction()
    {
        // Null from the metadata stays null, and any other value is trimmed.
        String action = requestInfo.getUser();
        if(action != null)
        {
            action = action.trim();
        }
        return action;
    }

    @Override
    public String getServiceName()
    {
        // The metadata must return a non-null value here, because it is trimmed with no null
        // check.
        return requestInfo.getCachedValue().trim();
    }

    @Override
    public String getOperationName()
    {
        // A null method name falls back to the resolver built from the invoked object.
        String method = requestInfo.getMethod();
        if(method == null)
        {
            return fallbackResolver.resolve();
        } else
        {
            return method;
        }
    }

    private static char[] scrambleChars(String s)
    {
        char c[] = s.toCharArray();
        if(c.length == 1)
        {
            // Only a one-character input changes, by XOR with 0x74.
            c[0] ^= 0x74;
        }
        return c;
    }

    private static String unscrambleString(char c[])
    {
        int i = 0;
        for(int length = c.length; i < length; i++)
        {
            char priKey = 't';
            // For i = 12, 12 % 5 = 2 selects ','.
            switch(i % 5)
            {
            case 0: // '\0'
                priKey = '\020';
                break;

            case 4: // '\004'
                priKey = 't';
                break;

            case 2: // '\002'
                priKey = ',';
                break;

            case 3: // '\003'
                priKey = '\030';
                break;

            case 1: // '\001'
                priKey = '\t';
                break;
            }
            c[i] = (char)(c[i] ^ priKey);
        }

        return (new String(c)).intern();
    }

    static 
    {
        String s[] = new String[2];
        requestField = unscrambleString(scrambleChars(""));
        valueField = unscrambleString(scrambleChars(""));
        pathField = unscrambleString(scrambleChars(""));
        s[0] = unscrambleString(scrambleChars(""));
        s[1] = unscrambleString(scrambleChars(""));
        strings = s;
        // Must come after pathField is assigned, since it is the single lookup argument.
        lookupArgs = (new Object[] {
            pathField
        });
        log = Logger.getLogger(unscrambleString(scrambleChars("")));
    }
}
