/*
 * Gives a Thrift exit-call interceptor its registry id, display name and description, and adds no
 * properties of its own to the calls it sees. The static block builds the three constants and the
 * logger name once at class load by passing constant text through prepareChars and then decode.
 * The accessors only return those cached values, so everything else about exit-call handling comes
 * from ThriftExitCallInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CassandraGenericExitInterceptor extends ThriftExitCallInterceptor
{
    /**
     * Logger
     */
    private static final Logger logger;
    
    /**
     * Built once at class load and returned unchanged by getName.
     */
    private static final String interceptorName;
    
    /**
     * Description of this interceptor.
     */
    private static final String interceptorDescription;
    
    private static final int interceptorId;
    
    static {
        interceptorName = decode(prepareChars(""));
        interceptorDescription = decode(prepareChars(""));
        logger = Logger.getLogger(decode(prepareChars("")));
        // The ordinal depends on where this entry is declared in FastInterceptorClassRegistry.Id,
        // so reordering that enum changes the id this interceptor reports.
        interceptorId = FastInterceptorClassRegistry.Id.CassandraGenericExitPointInterceptor.ordinal();
    }
    
    /**
     * Leaves the property list as it was passed in, so this interceptor contributes no name-value
     * pairs of its own.
     */
    @Override
    protected void addProperties(final Object objectInstance, final Object[] params, final List<NameValuePair> properties) {
    }
    
    @Override
    public int getInterceptorId() {
        return CassandraGenericExitInterceptor.interceptorId;
    }
    
    @Override
    public String getName() {
        return CassandraGenericExitInterceptor.interceptorName;
    }
    
    @Override
    public String getDescription() {
        return CassandraGenericExitInterceptor.interceptorDescription;
    }
    
    /**
     * Only a one-character input is altered here; longer inputs reach decode untouched. The 0x3d
     * used here equals the key 61 that decode applies at index 0, so for a single character the
     * two XORs cancel and it comes out as written.
     */
    private static char[] prepareChars(final String source) {
        final char[] mashedChars = source.toCharArray();
        if (mashedChars.length == 1) {
            mashedChars[0] ^= (char)0x3d;
        }
        return mashedChars;
    }
    
    /**
     * Reverses the XOR masking of a string constant.
     */
    private static String decode(final char[] mashedChars) {
        // Works in place on the caller's array, XORing index i with a key picked by i mod 5 (61,
        // 29, 124, 2, 61). Index 7, for example, uses the key for 7 mod 5 = 2, which is 124. The
        // variable length holds the array size only at first and is then reused for the key and
        // the old character. The result is interned, so equal constants share one String instance.
        int length;
        final int n = (length = mashedChars.length);
        int i = 0;
        while (n > i) {
            final char[] mangledChars = mashedChars;
            final int pos = i;
            switch (i % 5) {
                case 0: {
                    length = 61;
                    break;
                }
                case 1: {
                    length = 29;
                    break;
                }
                case 2: {
                    length = 124;
                    break;
                }
                case 3: {
                    length = 2;
                    break;
                }
                default: {
                    length = 61;
                    break;
                }
            }
            final int obfs_key = length;
            length = mangledChars[pos];
            mangledChars[pos] = (char)(length ^ obfs_key);
            i = i + 1;
        }
        return new String(mashedChars).intern();
    }
}
