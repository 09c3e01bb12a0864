/*
 * Intercepts an Axis HTTP send path for transaction monitoring, as overrides of
 * HttpInterceptorBase hooks. createExitCall builds an HttpExitCall from the intercepted method's
 * arguments: a URL, a host and a port. addCorrelationHeader writes a correlation header into the
 * request buffer held in the same argument array. The constant strings and the interceptor id are
 * set once in the static initializer, so every instance shares them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpInterceptorBase;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URL;

public class AxisHttpCorrelationInterceptor extends HttpInterceptorBase {

    private final static int interceptorId;
    private static Logger logger;
    private final static String name;
    public final static String description;
    private final static String[] strings;

    static {
        // addCorrelationHeader depends on indexes 0 to 3 of this array, so all four must be set
        // before the class is used.
        String[] decoded = new String[4];
        description = decode(toChars(""));
        name = decode(toChars(""));
        decoded[0] = decode(toChars(""));
        decoded[1] = decode(toChars(""));
        decoded[2] = decode(toChars(""));
        decoded[3] = decode(toChars(""));
        strings = decoded;
        // The id is the ordinal of this interceptor's enum constant, so it changes if the
        // constants in that enum are reordered.
        interceptorId = FastInterceptorClassRegistry.Id.AxisHTTPCorrelationInterceptor.ordinal();
        logger = Logger.getLogger(decode(toChars("")));
    }

    /**
     * Appends the correlation header to the request buffer; an empty header is
     * used when there is no transaction context.
     */
    @Override
    protected void addCorrelationHeader(Object target, String methodName, String methodSignature,
                                                        Object[] argsArrayCopy, Throwable thrown,
                                                        Object returnarg, TransactionContext2 txContext, int flags) {
        // Argument index 3 must be the request StringBuffer, or the cast throws
        // ClassCastException; text appended here becomes part of the outgoing request.
        StringBuffer buffer = (StringBuffer) argsArrayCopy[3];
        // Without a transaction context an empty header is still appended, so the buffer gets the
        // same surrounding text either way.
        String headerBuilt = txContext != null ?
                CorrelationHeaderBuilder.addCorrelationTail(txContext, txContext.getCorrelationState()) :
            CorrelationHeaderBuilder.emptyHeader();
        // Fragments are appended in the order 0, 3, header, 2; index 1 serves only as the debug
        // log prefix.
        buffer.append(strings[0]).append(strings[3])
                .append(headerBuilt).append(strings[2]);
        
        // The guard skips building the concatenated message when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(strings[1] + headerBuilt);
        }
    }

    @Override
    protected HttpExitCall createExitCall(Object target, String methodName, String methodSignature, Object args[]) {
        // Indexes 4, 5 and 2 hold the host, port and URL. The port is unboxed, so a null at index
        // 5 throws NullPointerException. Protocol, path and query come from the URL, while host
        // and port come from the separate arguments.
        String hostName = (String) args[4];
        int port = (Integer) args[5];
        URL url = (URL) args[2];
        
        HttpExitCall exitCall = new HttpExitCall(url.getProtocol(), hostName, port, url.getPath(), url.getQuery());

        return exitCall;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    // first step of decoding an obfuscated string constant
    private static char[] toChars(String s) {
        // Only a one-character string gets this extra XOR before decode; longer strings pass
        // through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x52;
        }
        return chars;
    }

    // second step of decoding an obfuscated string constant
    private static String decode(char[] chars) {
        // Each character is XORed with a key chosen by its index modulo 5, so the key sequence
        // repeats every five characters; intern makes equal results share one String instance.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
