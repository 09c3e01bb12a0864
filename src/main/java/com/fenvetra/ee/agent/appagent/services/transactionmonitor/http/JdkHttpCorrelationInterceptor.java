/*
 * Handles exit calls made through HttpURLConnection. It builds the HttpExitCall from the
 * connection's own URL and adds a correlation header to an object read reflectively from the
 * intercepted instance. The header value comes from CorrelationHeaderBuilder: it uses the
 * transaction's correlation context when a transaction is present and a default header otherwise.
 * Snapshot capture is switched off and every exit call is reported as tracked. The static
 * initializer fills the name, description, lookup strings and logger before any instance can
 * exist.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.HttpURLConnection;

public class JdkHttpCorrelationInterceptor extends HttpInterceptorBase
{
    private static final int INTERCEPTOR_ID;
    private static final Logger LOGGER;
    private static final String NAME;
    public static final String DESCRIPTION;
    public static final String CONNECTION_CLASS_NAME;
    public static final String SET_HEADER_METHOD;
    public static final Class[] SET_HEADER_SIGNATURE;
    /**
     * Read once in the constructor, so a later change to the logger level is not seen by an
     * existing instance.
     */
    private boolean debugEnabled;
    private static final String[] ENCODED_STRINGS;
    
    public JdkHttpCorrelationInterceptor() {
        super();
        this.debugEnabled = JdkHttpCorrelationInterceptor.LOGGER.isDebugEnabled();
    }
    
    /**
     * Gets the header target with ReflectionHelper.getFieldValueOf, using the class named by
     * ENCODED_STRINGS[0] and the name held in CONNECTION_CLASS_NAME. It then calls
     * SET_HEADER_METHOD on that target with a (name, value) string pair. Any Throwable, including
     * a failed class lookup, is logged as a warning together with obj and is not rethrown, so the
     * intercepted call continues without the header.
     */
    @Override
    protected void addCorrelationHeader(final Object obj, final String className, final String methodName, final Object[] params, final Throwable t, final Object returnValue, final TransactionContext2 transactionContext, final int guessHint) {
        if (this.debugEnabled) {
            JdkHttpCorrelationInterceptor.LOGGER.debug(JdkHttpCorrelationInterceptor.ENCODED_STRINGS[1] + transactionContext);
        }
        try {
            final Object headerTarget = ReflectionHelper.getFieldValueOf(Class.forName(JdkHttpCorrelationInterceptor.ENCODED_STRINGS[0]), obj, JdkHttpCorrelationInterceptor.CONNECTION_CLASS_NAME);
            final String correlationHeader;
            // A null transaction still gets a header, built by buildDefault instead of from a
            // correlation context.
            if (transactionContext != null) {
                correlationHeader = CorrelationHeaderBuilder.build(transactionContext, transactionContext.getCorrelationContext());
            }
            else {
                correlationHeader = CorrelationHeaderBuilder.buildDefault();
            }
            ReflectionHelper.invokeMethodChecked(headerTarget, JdkHttpCorrelationInterceptor.SET_HEADER_METHOD, JdkHttpCorrelationInterceptor.SET_HEADER_SIGNATURE, new Object[] { JdkHttpCorrelationInterceptor.ENCODED_STRINGS[2], correlationHeader });
            if (this.debugEnabled) {
                JdkHttpCorrelationInterceptor.LOGGER.debug(JdkHttpCorrelationInterceptor.ENCODED_STRINGS[4] + correlationHeader + "");
            }
        }
        catch (Throwable t2) {
            JdkHttpCorrelationInterceptor.LOGGER.warn(JdkHttpCorrelationInterceptor.ENCODED_STRINGS[3] + obj, t2);
        }
    }
    
    @Override
    public int getInterceptorId() {
        return JdkHttpCorrelationInterceptor.INTERCEPTOR_ID;
    }
    
    @Override
    public String getName() {
        return JdkHttpCorrelationInterceptor.NAME;
    }
    
    @Override
    public String getDescription() {
        return JdkHttpCorrelationInterceptor.DESCRIPTION;
    }
    
    @Override
    protected HttpExitCall createExitCall(final Object obj, final String className, final String methodName, final Object[] params) {
        // obj must be an HttpURLConnection; any other type fails this cast with a
        // ClassCastException.
        return HttpExitCallFactory.fromUrl(((HttpURLConnection)obj).getURL());
    }
    
    @Override
    protected boolean requiresSnapshot() {
        return false;
    }
    
    @Override
    protected boolean shouldCaptureSnapshot() {
        return false;
    }
    
    /**
     * Returns true for every ExitCallContext, so no call is filtered out here.
     */
    @Override
    protected boolean isCallTracked(final ExitCallContext exitCallInfo) {
        return true;
    }
    
    /**
     * Only a one-character string is XORed with 124 here; longer and empty strings pass through
     * unchanged to decodeString.
     */
    private static char[] decodeChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 124;
        }
        return charArray;
    }
    
    /**
     * XORs each char with a key picked by its index modulo 5. For example, index 7 gives 7 % 5 =
     * 2, so that char is XORed with 'N'. The result is interned, so equal results share one String
     * instance.
     */
    private static String decodeString(final char[] array) {
        for (int i = 0, length = array.length; i < length; ++i) {
            final char[] array2 = array;
            final int n = i;
            char c;
            switch (i % 5) {
                case 0: {
                    c = '\t';
                    break;
                }
                case 1: {
                    c = '>';
                    break;
                }
                case 2: {
                    c = 'N';
                    break;
                }
                case 3: {
                    c = '-';
                    break;
                }
                default: {
                    c = '|';
                    break;
                }
            }
            array2[n] ^= c;
        }
        return new String(array).intern();
    }
    
    static {
        NAME = decodeString(decodeChars(""));
        DESCRIPTION = decodeString(decodeChars(""));
        CONNECTION_CLASS_NAME = decodeString(decodeChars(""));
        SET_HEADER_METHOD = decodeString(decodeChars(""));
        ENCODED_STRINGS = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
        // The id is the enum ordinal, so it depends on the declaration order of
        // FastInterceptorClassRegistry.Id.
        INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.JDKHTTPTransactionDecorator.ordinal();
        LOGGER = Logger.getLogger(decodeString(decodeChars("")));
        // Two String parameters, matching the header name and value passed in
        // addCorrelationHeader.
        SET_HEADER_SIGNATURE = new Class[] { String.class, String.class };
    }
}
