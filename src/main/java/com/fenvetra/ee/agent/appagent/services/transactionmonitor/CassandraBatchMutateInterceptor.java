/*
 * Supplies the identity and one extra property for an exit-call interceptor built on
 * ThriftExitCallInterceptor. The name, description and logger name are decoded once, during class
 * initialization, by the two private helpers at the end of the file. The id is taken from a
 * registry enum ordinal. addProperties passes the second intercepted argument to the inherited
 * addStringProperty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CassandraBatchMutateInterceptor extends ThriftExitCallInterceptor{

    private static final String interceptorName = decodeString(decodeCharArray(""));
    private static final String interceptorDescription = decodeString(decodeCharArray(""));
    private static final Logger LOG4 = Logger.getLogger(decodeString(decodeCharArray("")));

    /**
     * The id is the enum constant's ordinal, so reordering the constants in
     * FastInterceptorClassRegistry.Id changes the value returned here.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.CassandraBatchMutateExitPointInterceptor.ordinal();

    @Override
    protected void addProperties(Object invokedObject, Object[] paramValues, List<NameValuePair> properties) {
        // Index 1 requires the intercepted method to have at least two arguments; with fewer, this
        // throws ArrayIndexOutOfBoundsException.
        Object container = paramValues[1];
        addStringProperty(container, properties);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    /**
     * Only a one-character input is changed here. Longer inputs come back as their plain char
     * array and are decoded only by decodeString.
     */
    private static char[] decodeCharArray(final String str) {
        final char[] chars = str.toCharArray();
        if (chars.length == 1) { // short strings get an extra XOR on the first character
            chars[0] = (char) ((int) chars[0] ^ (int) 'q');
        }
        return chars;
    }

    /**
     * Each character is XORed with one of five keys, chosen by its index modulo 5, so the key
     * pattern repeats every five characters. The input array is overwritten in place, and the
     * result is interned so equal decoded values share one instance.
     */
    private static String decodeString(final char[] chars) {
        final int lenValueToDecode = chars.length;
        char[] valueToDecode = chars;
        for (int index = 0; index < lenValueToDecode; index++) {
            final char c = valueToDecode[index];
            int key;
            switch (index % 5) {
                case 0: key = 30; break;
                case 1: key = 41; break;
                case 2: key = 86; break;
                case 3: key = 92; break;
                default: key = 113; break;
            }
            valueToDecode[index] = (char) (c ^ key);
        }
        return new String(valueToDecode).intern();
    }
}
