/*
 * Describes the plain-statement JDBC interceptor. Its name and description are the same string,
 * built once when the class loads, and its id is the ordinal of JdbcStatementIdInterceptor in
 * FastInterceptorClassRegistry.Id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

public class StatementInterceptorInfo extends JdbcInterceptorBase {
    private static final String interceptorName;
    private static final Logger logger; 
    private static final int interceptorId; 
	
	// decode the XOR-obfuscated interceptor name
	static {
        char[] chars = "".toCharArray();
        int n = chars.length;
        char[] cArray = chars;
        for (int i = 0; i < n; ++i) {
            int n2 = i % 5;
            // The XOR key is picked by i % 5 from 76, 99, 96, 6 and 71.
            int n3 = n2 != 0 ? (n2 != 1 ? (n2 != 2 ? (n2 != 3 ? 71 : 6) : 96) : 99) : 76;
            cArray[i] = (char) (cArray[i] ^ n3);
        }
        String string = new String(cArray).intern();
        int n4 = n;
        interceptorName = string;
        // The logger takes the interceptor's name, so this line must come after interceptorName is
        // assigned.
        logger = Logger.getLogger(interceptorName);
        // Because the id is an enum ordinal, it changes if constants are reordered in Id or
        // inserted before this one.
        interceptorId = FastInterceptorClassRegistry.Id.JdbcStatementIdInterceptor.ordinal();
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
        return interceptorName;
    }
}
