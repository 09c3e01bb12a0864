/*
 * Tracks outgoing CQL remoting calls as CASSANDRA exit calls, building on
 * ThriftExitCallInterceptor. onMethodBegin hands off to the superclass only while transaction
 * monitoring is active and the first argument's class either inherits from the class named by
 * strings[4] or is exactly strings[0]; otherwise it returns null. The exit-call flow then comes
 * back through startExitCall, which builds a CQLRemotingExitCallContext carrying a backend
 * description and identity properties. It also comes back through createExitCallHandler, which
 * gives every call the same static handler. A static block fills name, description, the five
 * strings, the handler and the logger before any of this runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;

public class CQLRemotingResponseExitInterceptor
        extends ThriftExitCallInterceptor
{

    private static final String name;
    private static final String description;
    private static final String[] strings;
    private static final ExitCallHandler exitCallHandler;
    private static final Logger logger;
    private static final int interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingResponseExitInterceptor.ordinal();
    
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

    @Override
    protected com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext startExitCall(
            InterceptionContext ctx, ExitCallInterceptor exitCallInterceptor, Object invokedObject,
            String invokedClass, String invokedMethodName, Object[] invocationArguments, int interceptedId)
    {
        // The shared counter is read before the context is built and written back as count + 1
        // only when AFastMethodInterceptor.controlFlag is set; with the flag off it is left as it
        // was.
        int count = TransactionMonitorUtils.counter;
        CQLRemotingExitCallContext exitCallContext = new CQLRemotingExitCallContext(this);

        // The same map instance is passed to describeObject and then attached to the context, so
        // whatever describeObject puts into it becomes the call's identity properties.
        HashMap cassandraIdentityProperties = new HashMap();

        exitCallContext.setBackendDescription(TransactionMonitorUtils.describeObject(invokedObject, true, logger, cassandraIdentityProperties));

        exitCallContext.setIdentityProperties(cassandraIdentityProperties);

        if (AFastMethodInterceptor.controlFlag) TransactionMonitorUtils.counter = count + 1;
        return exitCallContext;
    }

    @Override
    protected boolean isCallTracked(ExitCallContext exitCallContext)
    {
        // Every exit call that gets this far is tracked; the filtering by argument type happens
        // earlier, in onMethodBegin.
        return true;
    }

    protected void captureState(Object invokedObject, String invokedClass, String invokedMethodName,
                                Object[] invocationArguments, Throwable exceptionThrown, Object returnValue,
                                ExitCallState exitCallState, int interceptedId)
    {

    }

    @Override
    protected ExitCallHandler createExitCallHandler(Object invokedObject, String invokedClass,
                                                    String invokedMethodName, Object[] invocationArguments,
                                                    Throwable exceptionThrown, Object returnValue,
                                                    TransactionContext transactionContext,
                                                    ExitCallContext exitCallContext)
    {
        // Returns the one handler created in the static block, so arguments, return value and
        // exception never change which handler is used.
        return exitCallHandler;
    }


    @Override
    public Object onMethodBegin(Object target, String className, String methodName,
                                Object[] params, int interceptedId)
    {
        Object ctx = null;

        if (TransactionMonitorUtils.isActive())
        {
            // markInactive runs before the argument check, so it happens even when no context is
            // returned.
            TransactionMonitorUtils.markInactive();

            // Reads params[0], so a non-null params array must hold at least one element here.
            if (params != null && params[0] != null)
            {

                // Accepts either a subclass of the class named by strings[4] or a class whose name
                // is exactly strings[0]; an argument of any other type gets no context.
                if (( ReflectionHelper.inheritsFromNamed(params[0].getClass(), strings[4])
                        || params[0].getClass().getName().equals(strings[0])))
                {

                    logger.debug(strings[3]);

                    ctx = super.onMethodBegin(target, className, methodName, params, interceptedId);

                }

            }


        }

        // Stays null when monitoring was inactive or the argument did not match; that value
        // reaches onMethodEnd as interceptorState.
        return ctx;

    }

    @Override
    public void onMethodEnd(Object targetObject, Object returnValue, String targetClass, String methodName,
                            Object[] parameters, Throwable thrownException, Object interceptorState, int interceptedId)
    {


        // A null target skips the superclass end-of-call handling entirely.
        if (targetObject != null)
        {
            super.onMethodEnd(targetObject, returnValue, targetClass, methodName, parameters, thrownException,
                    interceptorState, interceptedId);
        }


    }


    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CASSANDRA;
    }


    @Override
    protected void addProperties(Object invokedObject, Object[] invocationArguments, List<NameValuePair> properties)
    {
        TransactionMonitorUtils.appendNameValuePairs(properties);

        // This is an exact name comparison, so a subclass accepted through the strings[4] check in
        // onMethodBegin does not get the strings[1] property.
        if (invocationArguments[0].getClass().getName().equals(strings[0]))
        {

            properties.add(new NameValuePair(strings[1], invocationArguments[0].toString()));

            // The guard avoids building the concatenated message when debug logging is off.
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[2] + invocationArguments[0]);
            }
        }


    }

    // Prepares an encoded string constant for decoding.
    private static char[] toChars(String value)
    {
        // Only a one-character value gets an extra XOR with 7; combined with decode's first key
        // 54, that single character is in effect XORed with 49. Longer values pass through
        // unchanged.
        char[] chars = value.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 7;
        }
        return chars;
    }

    // Decodes an encoded string constant with a rotating XOR key.
    private static String decode(char[] chars)
    {
        // Each character is XORed with a key chosen by index % 5, cycling 54, 44, 99, 5, 7; for
        // example, index 7 gives 7 % 5 = 2 and so key 99. The array is changed in place and the
        // result is interned.
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static
    {
        // The five slots are filled in order and then published as strings; onMethodBegin reads
        // indices 0, 3 and 4, and addProperties reads 0, 1 and 2.
        String[] values = new String[5];
        description = decode(toChars(""));
        name = decode(toChars(""));
        values[0] = decode(toChars(""));
        values[1] = decode(toChars(""));
        values[2] = decode(toChars(""));
        values[3] = decode(toChars(""));
        values[4] = decode(toChars(""));
        strings = values;

        exitCallHandler = new CQLRemotingExitCallHandler();

        logger = Logger.getLogger(decode(toChars("")));
    }


}
