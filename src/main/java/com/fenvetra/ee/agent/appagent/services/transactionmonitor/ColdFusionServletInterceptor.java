/*
 * Servlet transaction interceptor whose id is taken from the ColdFusionBootstrapServletInterceptor
 * entry of FastInterceptorClassRegistry.Id. It builds request data through the parent class and
 * marks each result with the second flag. Its name and description are fixed at class
 * initialisation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionInterceptor;

public class ColdFusionServletInterceptor extends ServletTransactionInterceptor {
    private static final int interceptorId;
    private static final String interceptorName;
    private static final String interceptorDescription;
    public static int flowFlag;

    static {
        // Both literals are decoded once here and returned unchanged by getName and
        // getDescription.
        interceptorName = decode("".toCharArray());
        interceptorDescription = decode("".toCharArray());
        // The id is the enum ordinal, so it follows the constant's position in
        // FastInterceptorClassRegistry.Id.
        interceptorId = FastInterceptorClassRegistry.Id.ColdFusionBootstrapServletInterceptor.ordinal();
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected HttpRequestInfo createRequestData(InterceptionContext invocationContext, Object request, Object response,
            String transactionName) {
        // flowFlag is read before the parent call; a nonzero value flips
        // AFastMethodInterceptor.flowToggle after the request data is built.
        int flag = flowFlag;
        HttpRequestInfo requestInfo = super.createRequestData(invocationContext, request, response, transactionName);
        // The parent builds the request info first, and this subclass then sets the second flag on
        // it.
        requestInfo.setSecondFlag(true);
        if (flag != 0) {
            AFastMethodInterceptor.flowToggle = !AFastMethodInterceptor.flowToggle;
        }
        return requestInfo;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    // Decodes an obfuscated literal by XOR-ing each character with a five-step key.
    private static String decode(char[] in) {
        int len = in.length;
        char[] buf = in;
        // The key cycles through five values by i % 5, so index 3 uses 41, the same key as index
        // 1.
        for (int i = 0; (len = len) > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 17;
                    break;
            }
            buf[i] = (char) (buf[i] ^ key);
        }
        // Interning makes identical decoded strings share one instance.
        return new String(buf).intern();
    }
}
