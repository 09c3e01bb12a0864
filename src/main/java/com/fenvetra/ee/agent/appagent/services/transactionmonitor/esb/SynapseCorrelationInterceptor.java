/*
 * Adds a correlation header to an outbound request and builds an HTTP exit call from the request's
 * URI, for an ESB call handled by the base HTTP interceptor. The header goes into a header map
 * reached by reflection on the request; if that map is absent, a TreeMap ordered by
 * HeaderKeyComparator is created and stored back into the request's field first, so the header has
 * somewhere to live. The exit call is built by reading a String from the request, parsing it as a
 * URI and passing it to HttpExitCallFactory. Failures in either path are logged and do not stop
 * the intercepted call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpInterceptorBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ReflectiveWebServiceInfo;
import com.fenvetra.ee.agent.util.reflect.ParameterTypes;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

@Deprecated
public class SynapseCorrelationInterceptor
        extends HttpInterceptorBase {
    /**
     * Initialised at its declaration, which runs before the static block below; it comes from an
     * enum ordinal, so reordering that enum changes it.
     */
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.SynapseHttpCorrelationInterceptor.ordinal();
    private static final String NAME;
    private static final String DESCRIPTION;
    private static final Logger logger;
    private static final String MAP_FIELD;
    /**
     * One argument array per instance, reused on every lookup of the header map.
     */
    private final Object[] mapFieldArgs = new Object[]{MAP_FIELD};
    public static boolean enabled;
    private static final String[] strings;

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected void addCorrelationHeader(Object obj, String className, String methodName, Object[] methodArgs, Throwable throwable, Object returnValue, TransactionContext2 tc, int exitPointId) {
        // An empty header is used when there is no transaction context, so the request is tagged
        // even then.
        String header = tc != null ? CorrelationHeaderBuilder.build(tc, null) : CorrelationHeaderBuilder.emptyHeader();
        if (logger.isDebugEnabled()) {
            logger.debug(strings[2] + header);
        }
        try {
            // The request is the only argument when there is one and the second argument when
            // there are more: with two arguments it is methodArgs[1]. A null or empty argument
            // array gives null.
            Object req = methodArgs != null ? (methodArgs.length == 1 ? methodArgs[0] : (methodArgs.length > 1 ? methodArgs[1] : null)) : null;
            if (req == null) {
                logger.debug(strings[6]);
                return;
            }
            // The one-String-argument method is passed the MAP_FIELD name; a result that is not a
            // Map throws ClassCastException, which the catch below does not handle.
            Map headers = (Map)ReflectionHelper.invokeMethodChecked(req, strings[4], ParameterTypes.STRING, this.mapFieldArgs);
            if (headers == null) {
                // A new map is stored back into the request so that later readers of the field see
                // the same map that receives the header.
                headers = new TreeMap<String, String>(new HeaderKeyComparator(this));
                ReflectiveWebServiceInfo.setFieldValue(req, MAP_FIELD, headers);
            }
            // A put under an existing key replaces the old value, so a repeat call leaves one
            // header.
            headers.put(strings[5], header);
        }
        catch (ReflectionException e) {
            logger.warn(strings[3], e);
        }
    }

    @Override
    protected HttpExitCall createExitCall(Object obj, String className, String methodName, Object[] methodArgs) {
        HttpExitCall exitCall = null;
        // methodArgs must be non-null and non-empty, since this read sits outside the try.
        Object request = methodArgs[0];
        try {
            if (request != null) {
                // The String result is parsed with new URI, so a malformed or null value throws
                // and is caught below, leaving the result null.
                exitCall = HttpExitCallFactory.fromUri(new URI((String)ReflectionHelper.invokeNoArg(request, strings[1])));
            }
        }
        catch (Throwable t) {
            logger.warn(strings[0], t);
        }
        // Null when the request is null or building the URI failed.
        return exitCall;
    }

    /**
     * Gives same-package code access to this class's logger.
     */
    static Logger getLogger() {
        return logger;
    }

    private static char[] scrambleChars(String s) {
        char[] charArray = s.toCharArray();
        // Only single-character input is changed, by the value the loop also uses for positions 4,
        // 9 and so on.
        if (charArray.length == 1) {
            int n = 0;
            charArray[n] = (char)(charArray[n] ^ 103);
        }
        return charArray;
    }

    // Decodes a string constant by XOR with a rotating five-value key.
    private static String unscramble(char[] charArray) {
        char[] cArray = charArray;
        int n2 = cArray.length;
        for (int n3 = 0; n2 > n3; ++n3) {
            char c = cArray[n3];
            int n;
            // Each character's key value depends on its position modulo 5; position 6 takes the
            // case-1 value.
            switch (n3 % 5) {
                case 0:
                    n = 51;
                    break;
                case 1:
                    n = 82;
                    break;
                case 2:
                    n = 116;
                    break;
                case 3:
                    n = 50;
                    break;
                default:
                    n = 103;
                    break;
            }
            cArray[n3] = (char)(c ^ n);
        }
        return new String(cArray).intern();
    }

    static {
        String[] arrstring = new String[7];
        DESCRIPTION = SynapseCorrelationInterceptor.unscramble(SynapseCorrelationInterceptor.scrambleChars(""));
        NAME = SynapseCorrelationInterceptor.unscramble(SynapseCorrelationInterceptor.scrambleChars(""));
        // MAP_FIELD has to be set before any instance exists, because the mapFieldArgs initialiser
        // reads it.
        MAP_FIELD = SynapseCorrelationInterceptor.unscramble(SynapseCorrelationInterceptor.scrambleChars(""));
        arrstring[0] = SynapseCorrelationInterceptor.unscramble(SynapseCorrelationInterceptor.scrambleChars(""));
        arrstring[1] = SynapseCorrelationInterceptor.unscramble(SynapseCorrelationInterceptor.scrambleChars(""));
        arrstring[2] = SynapseCorrelationInterceptor.unscramble(SynapseCorrelationInterceptor.scrambleChars(""));
        arrstring[3] = SynapseCorrelationInterceptor.unscramble(SynapseCorrelationInterceptor.scrambleChars(""));
        arrstring[4] = SynapseCorrelationInterceptor.unscramble(SynapseCorrelationInterceptor.scrambleChars(""));
        arrstring[5] = SynapseCorrelationInterceptor.unscramble(SynapseCorrelationInterceptor.scrambleChars(""));
        arrstring[6] = SynapseCorrelationInterceptor.unscramble(SynapseCorrelationInterceptor.scrambleChars(""));
        strings = arrstring;
        logger = Logger.getLogger(SynapseCorrelationInterceptor.unscramble(SynapseCorrelationInterceptor.scrambleChars("")));
    }

}
