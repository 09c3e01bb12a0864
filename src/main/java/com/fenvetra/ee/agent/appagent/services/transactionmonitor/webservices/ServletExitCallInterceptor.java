/*
 * Specializes WebServiceExitPoint by supplying the two objects it builds for a call. createDetails
 * wraps the execution environment in a WebServiceCallContext. createExitCallFor wraps the
 * environment and those details in an ExitCallAdapter. The name and description are fixed texts
 * built once at class load through decryptString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;

public class ServletExitCallInterceptor extends WebServiceExitPoint
{

    private static final String   name        = decryptString("");
    private static final String   description = decryptString("");

    @Override
    protected WebServiceCallInfo createDetails(final MethodExecutionEnvironment env)
    {
        // A fresh context is built for every call; nothing is cached on the interceptor.
        return new WebServiceCallContext(env);
    }

    @Override
    protected ExitCall createExitCallFor(final MethodExecutionEnvironment methodExecutionEnvironment,
                                         final WebServiceCallInfo context)
    {
        return new ExitCallAdapter(methodExecutionEnvironment, context);
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getName()
    {
        return name;
    }

    // XORs each character with a rotating key
    private static String decryptString(String s) {
        // Works on the copy from toCharArray, so the argument string is unchanged. Character i is
        // XORed with the key at i % 5 (53, 17, 82, 125, 67), and the result is interned.
        char[] cSourceCharArray = s.toCharArray();

        int len = cSourceCharArray.length;
        for (int i = 0; len > i; ++i) {
            char xn = cSourceCharArray[i];
            int xi;
            switch (i % 5) {
                case 0:
                    xi = 53;
                    break;
                case 1:
                    xi = 17;
                    break;
                case 2:
                    xi = 82;
                    break;
                case 3:
                    xi = 125;
                    break;
                default:
                    xi = 67;
                    break;
            }
            cSourceCharArray[i] = (char) (xn ^ xi);
        }
        return new String(cSourceCharArray).intern();
    }

}
