/*
 * Web-service exit call whose vendor name is a fixed string decoded once at class load; all other
 * behaviour comes from AbstractWebServiceExitCall.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class WebServiceTargetInterceptorB extends AbstractWebServiceExitCall {
    /**
     * Decoded once and returned by every getVendorName call.
     */
    private static final String decodedName = decodeString("");

    public WebServiceTargetInterceptorB(MethodExecutionEnvironment context, WebServiceCallInfo contextProvider) {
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
     * XORs the characters of a copy of the input by index modulo 5 with 100, 81, 23, 30, 39, so
     * index 6 uses 81; the result is interned.
     */
    private static java.lang.String decodeString(final java.lang.String data) {
        char[] carr = data.toCharArray();
        int len = carr.length;
        for (int i = 0; len > i; i++) {
            final char c = carr[i];
            switch (i % 5) {
                case 0: carr[i] = (char)(c ^ 100); break;
                case 1: carr[i] = (char)(c ^ 81); break;
                case 2: carr[i] = (char)(c ^ 23); break;
                case 3: carr[i] = (char)(c ^ 30); break;
                default: carr[i] = (char)(c ^ 39); break;
            }
        }
        return new String(
            carr
        ).intern();
    }
}
