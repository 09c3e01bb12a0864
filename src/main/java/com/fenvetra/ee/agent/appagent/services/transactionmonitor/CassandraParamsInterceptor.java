/*
 * Exit-call interceptor built on ThriftExitCallInterceptor that records the first three
 * intercepted arguments as name-value properties. Each argument goes through a different helper of
 * the base class: a raw value, named fields, and a string property. Its name, description and
 * logger name are decoded at class load. Its id is the ordinal of CassandraGetExitPointInterceptor
 * in the fast-interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CassandraParamsInterceptor extends ThriftExitCallInterceptor
{
    private static final String name;
    private static final String description = decodeString(decodeCharArray(""));
    private static final Logger logger;
    private static final int interceptorId;

    static {
        name = decodeString(decodeCharArray(""));
        logger = Logger.getLogger(decodeString(decodeCharArray("")));
        // An enum ordinal depends on declaration order, so reordering
        // FastInterceptorClassRegistry.Id changes this id.
        interceptorId = FastInterceptorClassRegistry.Id.CassandraGetExitPointInterceptor.ordinal();
    }

    @Override
    protected void addProperties(Object instance, Object[] x, List<NameValuePair> parameterList)
    {
        // Indexes 0 to 2 are read without a length check, so this relies on the intercepted call
        // passing at least three arguments; a shorter array throws ArrayIndexOutOfBoundsException.
        addRawValue(x[0], parameterList);
        addNamedFields(x[1], parameterList);
        addStringProperty(x[2], parameterList);
    }

    @Override
    public int getInterceptorId()
    {
      return interceptorId;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    /**
     * Only a one-character input is XORed with 84 here; decodeString then applies its per-position
     * keys to every character.
     */
    private static char[] decodeCharArray(String target) {
        char[] enc_chars = target.toCharArray();
        if (enc_chars.length == 1) {
            enc_chars[0] ^= 84;
        }

        return enc_chars;
    }

    // XOR-decodes an obfuscated string constant with a repeating five-value key.
    private static String decodeString(char[] enc_chars) {
        for (int pos = 0, size = enc_chars.length; pos < size; pos++)
        {
            int key;
            switch (pos % 5) {
            case 0:
                key = 55; break;
            case 1:
                key = 41; break;
            case 2:
                key = 89; break;
            case 3:
                key = 30; break;
            default:
                key = 84; break;
            }
            enc_chars[pos] = (char) (enc_chars[pos] ^ key);
        }

        return new String(enc_chars).intern();
    }
}
