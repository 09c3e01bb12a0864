/*
 * Exit-point interceptor for CXF web service calls: it builds call details from the intercepted
 * invocation, wraps them in a WebServiceTypeInterceptor exit call, and gets its name and
 * description from constants decoded at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;

public class CxfWebServiceInterceptor extends WebServiceExitPoint
{
    /**
     * Decoded in the static block below and returned by getName.
     */
    private static final String interceptorName;

    private static final String interceptorDescription;

    static
    {
        interceptorName = decode("");
        interceptorDescription = decode("");
    }

    @Override
    protected WebServiceCallInfo createDetails(MethodExecutionEnvironment menv)
    {
        // Without an invoked object there is nothing to describe, so no details are built.
        if (menv.getInvokedObject() == null)
        {
            return null;
        }

        return new MethodCallInfo(menv);
    }

    @Override
    protected ExitCall createExitCallFor(MethodExecutionEnvironment menv, WebServiceCallInfo details)
    {
        // The exit call takes both the environment and the details built by createDetails.
        return new com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceTypeInterceptor(menv, details);
    }

    @Override
    public String getName()
    {
        return interceptorName;
    }

    @Override
    public String getDescription()
    {
        return interceptorDescription;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(String masked)
    {
        // Works on a copy of the argument, XORing each char with a key chosen by its index mod 5
        // (14, 115, 104, 82, 125); there is no one-character step before it.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
