/*
 * Web-service exit call that adds only a vendor name to AbstractWebServiceExitCall; the name is a
 * fixed string built once at class load and returned by getVendorName.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class SoapRequestInterceptor extends AbstractWebServiceExitCall {
    private static final String serviceName = decodeCharArray("".toCharArray());

    public SoapRequestInterceptor(MethodExecutionEnvironment methodExecutionEnvironment,
            ServiceEndpoint serviceEndpoint) {
        super(methodExecutionEnvironment, serviceEndpoint);
    }

    @Override
    protected String getVendorName() {
        return serviceName;
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeCharArray(char[] chars) {
        char[] xorKey = new char[] {'z', 'c', 'W', 'r', 'b'};
        // Each char is XORed with the key entry at i modulo the key length, in place, and the
        // result is interned.
        for (int i = 0, l = chars.length, j = xorKey.length; i < l; i++)
            chars[i] = (char) (chars[i] ^ xorKey[i % j]);
        return new String(chars).intern();
    }
}
