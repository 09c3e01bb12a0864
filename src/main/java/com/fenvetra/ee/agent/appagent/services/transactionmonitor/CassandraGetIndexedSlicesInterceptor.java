/*
 * Exit-call interceptor for a Cassandra get-indexed-slices call made through Thrift. It adds the
 * call's first four parameters to the exit-call property list, each through the
 * ThriftExitCallInterceptor helper for that position. Its name, description, logger and id are
 * fixed at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CassandraGetIndexedSlicesInterceptor
        extends ThriftExitCallInterceptor {
    private static final Logger logger;
    private static final String name;
    private static final String description;
    private static final int interceptorId;

    /**
     * The order of the helper calls sets the order of the pairs in list. parameters must hold at
     * least four entries, or an ArrayIndexOutOfBoundsException is thrown.
     */
    @Override
    protected void addProperties(Object object, Object[] parameters, List<NameValuePair> list) {
        this.addNameField(parameters[0], list);
        this.addBufferedProperties(parameters[1], list);
        this.addListProperties(parameters[2], list);
        this.addStringProperty(parameters[3], list);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * A one-character input is XORed once before decodeString applies the positional keys.
     */
    private static char[] decodeCharArray(String string) {
        char[] cArray = string.toCharArray();
        if (cArray.length == 1) {
            cArray[0] = (char)(cArray[0] ^ 25);
        }
        return cArray;
    }

    /**
     * XORs each char in place with one of five keys picked by index mod 5, then interns the
     * result.
     */
    private static String decodeString(char[] cArray) {
        int n2 = cArray.length;
        int n3 = 0;
        while (n2 > n3) {
            int n4;
            switch (n3 % 5) {
                case 0: {
                    n4 = 89;
                    break;
                }
                case 1: {
                    n4 = 99;
                    break;
                }
                case 2: {
                    n4 = 105;
                    break;
                }
                case 3: {
                    n4 = 54;
                    break;
                }
                default: {
                    n4 = 25;
                }
            }
            cArray[n3] = (char)(cArray[n3] ^ n4);
            ++n3;
        }
        return new String(cArray).intern();
    }

    static {
        name = CassandraGetIndexedSlicesInterceptor.decodeString(CassandraGetIndexedSlicesInterceptor.decodeCharArray(""));
        description = CassandraGetIndexedSlicesInterceptor.decodeString(CassandraGetIndexedSlicesInterceptor.decodeCharArray(""));
        logger = Logger.getLogger((String)CassandraGetIndexedSlicesInterceptor.decodeString(CassandraGetIndexedSlicesInterceptor.decodeCharArray("")));
        // The id is the ordinal of the matching registry enum constant.
        interceptorId = FastInterceptorClassRegistry.Id.CassandraGetIndexedSlicesExitPointInterceptor.ordinal();
    }
}
