/*
 * After an intercepted method returns, links its first argument to the value it returned. The
 * returned object gets a property named by strings[0], set through ReflectiveWebServiceInfo, whose
 * value is that first argument. onMethodBegin keeps no state, so all the work happens in
 * onMethodEnd. The string fields are built once at class load by passing each literal through
 * encodeChars and then decodeChars.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ReflectiveWebServiceInfo;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ContextCloneInterceptor extends AbstractBciInterceptor
{
    private static final String name = decodeChars(encodeChars(""));
    private static final String description = decodeChars(encodeChars(""));
    private static final String strings[] = { decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")) };
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SynapseContextCloneInterceptor.ordinal();
    private static final Logger logger = Logger.getLogger(decodeChars(encodeChars("")));

    public ContextCloneInterceptor()
    {
    }

    /**
     * Returning true is what makes onMethodEnd run; without it the property would never be set.
     */
    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    /**
     * Needed so returnValue reaches onMethodEnd, since the returned object is the one the property
     * is written on.
     */
    @Override
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }

    /**
     * No state is needed before the call, so the state later handed to onMethodEnd is always null
     * and is ignored there.
     */
    @Override
    public Object onMethodBegin(Object invokedObject, String invokedClass, String invokedMethod, Object params[], int interceptorRegistrationId)
    {
        return null;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String invokedClass, String invokedMethod, Object params[], Throwable throwable, Object returnValue, int interceptorRegistrationId)
    {
        // A call with no arguments has nothing to link, so it is left alone; a null first argument
        // is skipped the same way just below.
        if(params == null || params.length <= 0)
            return;
        Object destination = params[0];
        Object source = returnValue;
        if(destination == null)
            return;
        // The property goes on the returned object and points back at the argument, not the other
        // way round.
        ReflectiveWebServiceInfo.setProperty(source, strings[0], destination);
        // The guard avoids building the message and hashing both objects when debug logging is
        // off.
        if(logger.isDebugEnabled())
            logger.debug(strings[1] + destination.hashCode() + strings[2] + source.hashCode());
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    /**
     * Only a one-character string is changed, by XOR with 2; empty and longer strings come back as
     * their plain char arrays.
     */
    private static char[] encodeChars(String str)
    {
        char ret[] = str.toCharArray();
        if(ret.length == 1)
            ret[0] ^= 2;
        return ret;
    }

    // XORs each char with a key that repeats every five positions
    private static String decodeChars(char str[])
    {
        // dest aliases the input array, so decoding overwrites it in place, which is harmless
        // because encodeChars hands over a fresh array. The key index is i % 5, so i = 7 uses the
        // key for case 2 and i = 4 falls to the default.
        int len = str.length;
        char dest[] = str;
        for(int i = 0; i < (len = len); i++)
        {
            char c = dest[i];
            char key;
            switch(i % 5)
            {
            default:
                key = '\002';
                break;

            case 0: // '\0'
                key = '5';
                break;

            case 1: // '\001'
                key = '\034';
                break;

            case 2: // '\002'
                key = '\002';
                break;

            case 3: // '\003'
                key = 'w';
                break;
            }
            dest[i] = (char)(c ^ key);
        }

        // intern returns the pooled instance, so equal decoded strings share one object.
        return (new String(dest)).intern();
    }
}
