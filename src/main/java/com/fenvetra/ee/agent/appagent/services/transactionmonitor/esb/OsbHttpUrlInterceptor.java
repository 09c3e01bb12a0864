/*
 * Builds an HTTP exit call for an outbound call by reading a URL out of the intercepted object, so
 * the base HTTP response-time interceptor can time and label that call. The URL comes from a named
 * field of the invoked object, read by reflection and then passed through a typed-value lookup
 * with two fixed type names. A failed read gives a null exit call and, when counting is on, bumps
 * a shared call counter. The interceptor id is the ordinal of a registry enum constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpResponseTimeInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URL;

public class OsbHttpUrlInterceptor
        extends HttpResponseTimeInterceptor {
    private static final String NAME;
    private static final String DESCRIPTION;
    private static final int INTERCEPTOR_ID;
    private static Logger logger;
    private static final String[] paramTypes;
    private static final String[] strings;

    @Override
    protected HttpExitCall createExitCall(Object invoked, String className, String methodName, Object[] params) {
        // The counter is read before the try, so on failure the written value is this snapshot
        // plus one; concurrent failures can write over each other.
        int count = CallCounters.count;
        try {
            // The field value is resolved through the paramTypes names before the cast; anything
            // that is not a URL throws ClassCastException and falls to the catch.
            URL wlConnection = (URL)ReflectionHelper.getTypedValue(ReflectionHelper.getFieldValueChecked(invoked, strings[0], true), paramTypes);
            return new HttpExitCall(wlConnection.getProtocol(), wlConnection.getHost(), wlConnection.getPort(), wlConnection, wlConnection.getQuery());
        }
        catch (Exception e) {
            logger.error(strings[1] + e);
            logger.debug(e);
            if (AFastMethodInterceptor.countingEnabled) {
                count++;
                CallCounters.count = count;
            }
            // A null return means no exit call for this invocation.
            return null;
        }
    }

    @Override
    public int getInterceptorId() {
        // Taken from an enum ordinal, so reordering that enum changes this id.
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

    private static char[] scrambleChars(String s) {
        char[] charArray = s.toCharArray();
        // Only single-character input is changed, by the same value the loop uses for positions 4,
        // 9 and so on.
        if (charArray.length == 1) {
            int n = 0;
            charArray[n] = (char)(charArray[n] ^ 95);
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
            // Position 3 takes the case-3 value and position 5 the case-0 value, since the key
            // repeats every five characters.
            switch (n3 % 5) {
                case 0:
                    n = 94;
                    break;
                case 1:
                    n = 78;
                    break;
                case 2:
                    n = 23;
                    break;
                case 3:
                    n = 30;
                    break;
                default:
                    n = 95;
                    break;
            }
            cArray[n3] = (char)(c ^ n);
        }
        return new String(cArray).intern();
    }

    static {
        String[] arrstring = new String[2];
        NAME = OsbHttpUrlInterceptor.unscramble(OsbHttpUrlInterceptor.scrambleChars(""));
        DESCRIPTION = OsbHttpUrlInterceptor.unscramble(OsbHttpUrlInterceptor.scrambleChars(""));
        arrstring[0] = OsbHttpUrlInterceptor.unscramble(OsbHttpUrlInterceptor.scrambleChars(""));
        arrstring[1] = OsbHttpUrlInterceptor.unscramble(OsbHttpUrlInterceptor.scrambleChars(""));
        strings = arrstring;
        // Set before the logger, so building the id never depends on logging.
        INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.OracleOSBHTTPResponseTimeInterceptor.ordinal();
        logger = Logger.getLogger(OsbHttpUrlInterceptor.unscramble(OsbHttpUrlInterceptor.scrambleChars("")));
        paramTypes = new String[]{OsbHttpUrlInterceptor.unscramble(OsbHttpUrlInterceptor.scrambleChars("")), OsbHttpUrlInterceptor.unscramble(OsbHttpUrlInterceptor.scrambleChars(""))};
    }

}
