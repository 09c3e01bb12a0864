/*
 * Web-service exit call whose vendor name is a fixed string decoded once at class load; all other
 * behaviour comes from AbstractWebServiceExitCall.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class WebServiceTargetInterceptorA extends AbstractWebServiceExitCall {
    /**
     * Decoded once and returned by every getVendorName call.
     */
    private static final String decodedName = decodeString("");

    public WebServiceTargetInterceptorA(MethodExecutionEnvironment context, WebServiceCallInfo contextProvider) {
        super(context, contextProvider);
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AbstractWebServiceExitCall#getVendorName()
     */
    @Override
    protected String getVendorName() {
        return decodedName;
    }

    /**
     * XORs the characters of a copy of the input by index modulo 5 with 88, 62, 83, 92, 81, then
     * interns the result.
     */
    private static java.lang.String decodeString(String data) {
        char[] pass = data.toCharArray();
        int len = pass.length;
        for (int i = 0; len > i; i++) {
            switch (i % 5) {
                case 0: pass[i] = (char)(pass[i] ^ 88); break;
                case 1: pass[i] = (char)(pass[i] ^ 62); break;
                case 2: pass[i] = (char)(pass[i] ^ 83); break;
                case 3: pass[i] = (char)(pass[i] ^ 92); break;
                default: pass[i] = (char)(pass[i] ^ 81); break;
            }
        }
        return new String(
            pass
        ).intern();
    }
}
