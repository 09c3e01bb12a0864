/*
 * Static helpers that drive a web service client runtime through reflection, using member names
 * resolved in the static block. setTargetEndpoint walks from the binding provider to the binding,
 * the port and the stub, trying a second getter if the stub is null. It gets a context from the
 * stub with endpointArgs, sets the given property and a false flag on it, and then calls one more
 * no-argument method on the provider. lookupEndpoint follows the same provider, binding and port
 * chain to get an endpoint reference, asks a services object for an iterator over matching
 * entries, and returns a non-null property value found while iterating, or null. Neither method
 * catches exceptions, so callers get them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;

public class WebServiceReflection
{

    private static final Logger log;
    public static final String stubField;
    public static final String portField;
    public static final String bindingField;
    public static final String getEndpointMethodName;
    public static final String iteratorClassName;
    public static final String iteratorMethodName;
    public static final String nextMethodName;
    public static final String setEndpointMethodName;
    public static final String setPropertyMethodName;
    public static final String setTargetMethodName;
    public static final String defaultTarget;
    public static final String classNameValue;
    public static final String defaultValue;
    /**
     * Parameter types for the three-string calls that take endpointArgs. Both the stub context
     * call and the port endpoint call use them.
     */
    public static final Class endpointParamTypes[] = {
        String.class, String.class, String.class
    };
    /**
     * Built in the static block from defaultValue, classNameValue and defaultTarget, in that
     * order. Its three elements line up with endpointParamTypes.
     */
    public static final Object endpointArgs[];
    /**
     * The single Boolean.FALSE argument passed to setTargetMethodName.
     */
    public static final Object falseArgs[] = {
        Boolean.FALSE
    };
    /**
     * Nineteen log prefixes and member names, filled in the static block.
     */
    private static final String strings[];

    public WebServiceReflection()
    {
    }

    /**
     * Only the stub is checked for null. A null binding or port is passed straight into the next
     * reflective call.
     */
    public static void setTargetEndpoint(Object bindingProvider, String targetProperty, String targetEndpoint)
        throws Exception
    {
        boolean toggled = ConfigLookup.enabled;
        // The debug level is read once, so each trace line below costs only a boolean test.
        boolean debug = log.isDebugEnabled();
        Object binding = ReflectionHelper.invokeNoArgMethod(bindingProvider, bindingField);
        if(debug)
        {
            log.debug((new StringBuilder()).append(strings[15]).append(binding).toString());
        }
        Object port = ReflectionHelper.invokeNoArgMethod(binding, portField);
        if(debug)
        {
            log.debug((new StringBuilder()).append(strings[18]).append(port).toString());
        }
        Object stub = ReflectionHelper.invokeNoArgMethod(port, stubField);
        if(debug)
        {
            log.debug((new StringBuilder()).append(strings[9]).append(stub).toString());
        }
        // When the stub getter yields null, a second no-argument accessor named by strings[14] is
        // tried on the same port. Its result is used even if it is also null.
        if(stub == null)
        {
            stub = ReflectionHelper.invokeNoArgMethod(port, strings[14]);
            if(debug)
            {
                log.debug((new StringBuilder()).append(strings[13]).append(stub).toString());
            }
        }
        // The context comes from calling the stub with the three fixed endpointArgs.
        Object context = ReflectionHelper.invokeMethodChecked(stub, setEndpointMethodName, endpointParamTypes, endpointArgs);
        if(debug)
        {
            log.debug((new StringBuilder()).append(strings[12]).append(context).toString());
        }
        // The caller's property name and endpoint are passed as the two string arguments, in that
        // order.
        ReflectionHelper.invokeMethodChecked(context, setPropertyMethodName, ReflectUtil.TWO_STRING_TYPES, (new Object[] {
            targetProperty, targetEndpoint
        }));
        ReflectionHelper.invokeMethodChecked(context, setTargetMethodName, ReflectUtil.BOOLEAN_TYPES, falseArgs);
        if(debug)
        {
            log.debug(strings[17]);
        }
        // After the context is configured, a no-argument method named by strings[16] is called on
        // the provider itself, and its result is discarded.
        ReflectionHelper.invokeNoArgMethod(bindingProvider, strings[16]);
        if(debug)
        {
            log.debug((new StringBuilder()).append(strings[11]).append(stub).toString());
            log.debug((new StringBuilder()).append(strings[10]).append(bindingProvider).toString());
        }
        if(toggled)
        {
            AFastMethodInterceptor.toggle = !AFastMethodInterceptor.toggle;
        }
    }

    /**
     * Returns null early when the provider's services accessor yields null, before any binding or
     * port lookup is done.
     */
    public static String lookupEndpoint(Object bindingProvider, String targetProperty)
        throws Exception
    {
        boolean toggled = ConfigLookup.enabled;
        boolean debug = log.isDebugEnabled();
        Object services = ReflectionHelper.invokeNoArgMethod(bindingProvider, strings[5]);
        if(debug)
        {
            log.debug((new StringBuilder()).append(strings[6]).append(services).toString());
        }
        if(services == null)
        {
            return null;
        }
        Object portSpec = ReflectionHelper.invokeNoArgMethod(bindingProvider, bindingField);
        if(debug)
        {
            log.debug((new StringBuilder()).append(strings[0]).append(portSpec).toString());
        }
        Object port = ReflectionHelper.invokeNoArgMethod(portSpec, portField);
        if(debug)
        {
            log.debug((new StringBuilder()).append(strings[7]).append(port).toString());
        }
        Object epr = ReflectionHelper.invokeMethodChecked(port, getEndpointMethodName, endpointParamTypes, endpointArgs);
        if(debug)
        {
            log.debug((new StringBuilder()).append(strings[1]).append(epr).toString());
        }
        // The parameter type is loaded through the system class loader, so the class named by
        // iteratorClassName must be visible there. If it is not, loadClass throws
        // ClassNotFoundException.
        ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
        Class iteratorClass = systemLoader.loadClass(iteratorClassName);
        if(debug)
        {
            log.debug((new StringBuilder()).append(strings[3]).append(iteratorClass).toString());
            log.debug((new StringBuilder()).append(strings[2]).append(services).toString());
        }
        // The services object is called with epr as its single argument, declared as
        // iteratorClass. The result must be an Iterator, or the cast throws ClassCastException.
        Iterator serviceNames = (Iterator)ReflectionHelper.invokeMethodChecked(services, iteratorMethodName, (new Class[] {
            iteratorClass
        }), (new Object[] {
            epr
        }));
        if(debug)
        {
            log.debug((new StringBuilder()).append(strings[8]).append(serviceNames).toString());
        }
        while(serviceNames.hasNext())
        {
            // Each element is queried with targetProperty, and the result is cast to String.
            String endpointValue = (String)ReflectionHelper.invokeMethodChecked(serviceNames.next(), nextMethodName, ReflectUtil.STRING_TYPES, (new Object[] {
                targetProperty
            }));
            // Unlike the other traces, this one checks the debug level for each element instead of
            // using the cached flag.
            if(log.isDebugEnabled())
            {
                log.debug((new StringBuilder()).append(strings[4]).append(endpointValue).toString());
            }
            // The first non-null value ends the scan and is returned.
            if(endpointValue != null)
            {
                return endpointValue;
            }
            if(toggled)
            {
                return null;
            }
        }

        // An exhausted iterator, including an empty one, yields null.
        return null;
    }

    private static char[] scrambleChars(String s)
    {
        char c[] = s.toCharArray();
        // Only a one-character input changes, by XOR with 5.
        if(c.length == 1)
        {
            c[0] ^= 5;
        }
        return c;
    }

    private static String unscrambleString(char c[])
    {
        int i = 0;
        for(int length = c.length; i < length; i++)
        {
            char priKey = 5;
            // The key follows i % 5. For i = 8 the case is 3, so the key is 'N'.
            switch(i % 5)
            {
            case 0: // '\0'
                priKey = 'M';
                break;

            case 2: // '\002'
                priKey = '\\';
                break;

            case 4: // '\004'
                priKey = '\005';
                break;

            case 3: // '\003'
                priKey = 'N';
                break;

            case 1: // '\001'
                priKey = '\004';
                break;
            }
            c[i] = (char)(c[i] ^ priKey);
        }

        return (new String(c)).intern();
    }

    static 
    {
        // Nineteen slots, for indexes 0 to 18 read by the two methods.
        String s[] = new String[19];
        bindingField = unscrambleString(scrambleChars(""));
        setTargetMethodName = unscrambleString(scrambleChars(""));
        classNameValue = unscrambleString(scrambleChars(""));
        portField = unscrambleString(scrambleChars(""));
        setPropertyMethodName = unscrambleString(scrambleChars(""));
        iteratorMethodName = unscrambleString(scrambleChars(""));
        defaultTarget = unscrambleString(scrambleChars(""));
        nextMethodName = unscrambleString(scrambleChars(""));
        stubField = unscrambleString(scrambleChars(""));
        setEndpointMethodName = unscrambleString(scrambleChars(""));
        defaultValue = unscrambleString(scrambleChars(""));
        iteratorClassName = unscrambleString(scrambleChars(""));
        getEndpointMethodName = unscrambleString(scrambleChars(""));
        s[0] = unscrambleString(scrambleChars(""));
        s[1] = unscrambleString(scrambleChars(""));
        s[2] = unscrambleString(scrambleChars(""));
        s[3] = unscrambleString(scrambleChars(""));
        s[4] = unscrambleString(scrambleChars(""));
        s[5] = unscrambleString(scrambleChars(""));
        s[6] = unscrambleString(scrambleChars(""));
        s[7] = unscrambleString(scrambleChars(""));
        s[8] = unscrambleString(scrambleChars(""));
        s[9] = unscrambleString(scrambleChars(""));
        s[10] = unscrambleString(scrambleChars(""));
        s[11] = unscrambleString(scrambleChars(""));
        s[12] = unscrambleString(scrambleChars(""));
        s[13] = unscrambleString(scrambleChars(""));
        s[14] = unscrambleString(scrambleChars(""));
        s[15] = unscrambleString(scrambleChars(""));
        s[16] = unscrambleString(scrambleChars(""));
        s[17] = unscrambleString(scrambleChars(""));
        s[18] = unscrambleString(scrambleChars(""));
        strings = s;
        log = Logger.getLogger(unscrambleString(scrambleChars("")));
        // Must come after the three field assignments it reads.
        endpointArgs = (new Object[] {
            defaultValue, classNameValue, defaultTarget
        });
    }
}
