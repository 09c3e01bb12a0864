package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpInterceptorBase;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.HttpURLConnection;

public class WlsHttpCorrelationInterceptor extends HttpInterceptorBase
{
    private static final int interceptorId;
    static Logger log;
    private static final String name;
    public static final String description;
    public static final String invokeMethodName;
    public static final String setterName;
    public static final Class[] parameterTypes;
    public static int activeCount;
    private static final String[] strings;
    
    static {
        final String[] values = new String[4];
        setterName = xorDecode(toXorChars(""));
        invokeMethodName = xorDecode(toXorChars(""));
        description = xorDecode(toXorChars(""));
        name = xorDecode(toXorChars(""));
        values[0] = xorDecode(toXorChars(""));
        values[1] = xorDecode(toXorChars(""));
        values[2] = xorDecode(toXorChars(""));
        values[3] = xorDecode(toXorChars(""));
        strings = values;
        interceptorId = FastInterceptorClassRegistry.Id.WLSHTTPCorrelationInterceptor.ordinal();
        WlsHttpCorrelationInterceptor.log = Logger.getLogger(xorDecode(toXorChars("")));
        parameterTypes = new Class[] { String.class, String.class };
    }
    
    @Override
    protected HttpExitCall createExitCall(final Object invokedObject, final String methodName, final String descSignature, final Object[] methodArgs) {
        int active = WlsHttpCorrelationInterceptor.activeCount;
        final HttpExitCall exitCall = HttpExitCallFactory.fromUrl(((HttpURLConnection)invokedObject).getURL());
        if (AFastMethodInterceptor.flag) {
            active++;
            WlsHttpCorrelationInterceptor.activeCount = active;
        }
        return exitCall;
    }
    
    @Override
    protected void addCorrelationHeader(final Object invokedObject, final String methodName, final String descSignature, final Object[] methodArgs, final Throwable error, final Object returnVal, final TransactionContext2 context, final int processId) {
        final int active = WlsHttpCorrelationInterceptor.activeCount;
        if (WlsHttpCorrelationInterceptor.log.isDebugEnabled()) {
            WlsHttpCorrelationInterceptor.log.debug(WlsHttpCorrelationInterceptor.strings[2] + context);
        }
        try {
            final Object connection = ReflectionHelper.getFieldValue(invokedObject.getClass(), invokedObject, WlsHttpCorrelationInterceptor.invokeMethodName, true);
            String correlationStr = null;
            if (context != null) {
                correlationStr = CorrelationHeaderBuilder.buildHeader(context, context.getTransactionId());
            }
            else {
                correlationStr = CorrelationHeaderBuilder.buildDefaultHeader();
            }
            if (connection != null) {
                ReflectionHelper.invokeMethod(connection, WlsHttpCorrelationInterceptor.setterName, WlsHttpCorrelationInterceptor.parameterTypes, new Object[] { WlsHttpCorrelationInterceptor.strings[1], correlationStr });
                if (WlsHttpCorrelationInterceptor.log.isDebugEnabled()) {
                    WlsHttpCorrelationInterceptor.log.debug(WlsHttpCorrelationInterceptor.strings[0] + correlationStr + "");
                }
            }
        }
        catch (Throwable t) {
            WlsHttpCorrelationInterceptor.log.warn(WlsHttpCorrelationInterceptor.strings[3] + t.getMessage(), t);
        }
        if (active != 0) {
            AFastMethodInterceptor.flag = !AFastMethodInterceptor.flag;
        }
    }
    
    @Override
    public String getName() {
        return WlsHttpCorrelationInterceptor.name;
    }
    
    @Override
    public String getDescription() {
        return WlsHttpCorrelationInterceptor.description;
    }
    
    @Override
    protected boolean isEnabled() {
        return false;
    }
    
    @Override
    protected boolean isActive() {
        return false;
    }
    
    @Override
    protected boolean accepts(final ExitCallContext ec) {
        return false;
    }
    
    @Override
    public int getInterceptorId() {
        return WlsHttpCorrelationInterceptor.interceptorId;
    }
    
    // A single-character input gets its only character XORed once more.
    private static char[] toXorChars(final String value) {
        final char[] t = value.toCharArray();
        if (t.length == 1) {
            final char[] array = t;
            final int n = 0;
            array[n] ^= '\u000e';
        }
        return t;
    }
    
    // Applies the repeating five-character XOR key and interns the result.
    private static String xorDecode(final char[] t) {
        final int m = t.length;
        for (int i = 0; i < m; ++i) {
            final char[] array = t;
            final int n = i;
            final char c2 = t[i];
            char c3 = '\0';
            switch (i % 5) {
                case 0: {
                    c3 = '$';
                    break;
                }
                case 1: {
                    c3 = 'x';
                    break;
                }
                case 2: {
                    c3 = '6';
                    break;
                }
                case 3: {
                    c3 = '\u0014';
                    break;
                }
                default: {
                    c3 = '\u000e';
                    break;
                }
            }
            array[n] = (char)(c2 ^ c3);
        }
        return new String(t).intern();
    }
}
