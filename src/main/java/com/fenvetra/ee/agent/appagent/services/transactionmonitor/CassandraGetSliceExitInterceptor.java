/*
 * Supplies the call-specific properties for a Thrift exit call. addProperties turns the first four
 * intercepted arguments into name-value pairs through helpers inherited from
 * ThriftExitCallInterceptor. The static initializer fixes the name, description, logger and
 * registry id that the accessors return.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CassandraGetSliceExitInterceptor extends ThriftExitCallInterceptor {
    private static final Logger logger;


    /**
     * Needs params to hold at least four elements, or indexing throws
     * ArrayIndexOutOfBoundsException. Each helper gets one argument plus the shared resultList, in
     * argument order 0 to 3.
     */
    @Override
    protected void addProperties(Object thiz,
                                 Object[] params,
                                 List<NameValuePair> resultList) {
        // The shared static is copied here and written back only when counterFlag is set. With the
        // flag off it stays unchanged; with it on, a value of 4 becomes 5.
        int skipFlag = ThriftExitCallInterceptor.skipFlag;
        addRawValue(params[0], resultList);
        addNameField(params[1], resultList);
        addListProperties(params[2], resultList);
        addStringProperty(params[3], resultList);
        if (AFastMethodInterceptor.counterFlag) {
            skipFlag++;
            ThriftExitCallInterceptor.skipFlag = skipFlag;
        }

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
    private static final String name;
    private static final String description;
    /**
     * Decoding cycles through these five entries, so the character at index i uses key9[i % 5];
     * index 7, for example, uses key9[2].
     */
    private static final char[] key9 = {114, 3, 5, 87, 53};
    private static final int interceptorId;

    static {
        // decodes the XOR-encoded string constants
        char[] name_c = "".toCharArray();
        // A one-character value is XORed with 0x35 before the key loop runs, so it goes through
        // two XORs.
        if (name_c.length == 1) {
            name_c[0] ^= 0x35;
        }
        for (int i = 0, n = name_c.length; i < n; i++) {
            name_c[i] = (char) (name_c[i] ^ key9[i % 5]);
        }
        name = new String(name_c).intern();
        char[] description_c = "".toCharArray();
        if (description_c.length == 1) {
            description_c[0] ^= 0x35;
        }
        for (int i = 0, n = description_c.length; i < n; i++) {
            description_c[i] = (char) (description_c[i] ^ key9[i % 5]);
        }
        description = new String(description_c).intern();
        char[] logger_c = "".toCharArray();
        if (logger_c.length == 1) {
            logger_c[0] ^= 0x35;
        }
        for (int i = 0, n = logger_c.length; i < n; i++) {
            logger_c[i] = (char) (logger_c[i] ^ key9[i % 5]);
        }
        logger = Logger.getLogger(new String(logger_c).intern());
        // The id is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id
        // changes the value this class reports.
        interceptorId = FastInterceptorClassRegistry.Id.CassandraGetSliceExitPointInterceptor.ordinal();
    }

}
