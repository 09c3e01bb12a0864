/*
 * Builds a transaction name for a method invocation. For Spring bean handlers, the name is built
 * from the method execution environment alone. Otherwise the class-based name from
 * ClassTransactionNamer is taken; null is returned when that name contains defaultText, and if
 * not, placeholder and the method name are appended. A null result means no name was produced.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class MethodTransactionNamer extends ClassTransactionNamer
{
    private static Logger logger = Logger.getLogger(decodeString(prepareChars("")));
    private static final String placeholder = "";
    public static final String defaultText = "";
    private static final String logPrefix = decodeString(prepareChars(""));
	
    @Override
    public String getTransactionName(TransactionContext3 tc, Map<String, String> stringStringMap) {
    	boolean guard = BaseTransactionNamer.flowGuard;
        
        // Every context passed in must be an InvocationBuilder; any other type fails this cast
        // with a ClassCastException.
        InvocationBuilder ib = (InvocationBuilder) tc;

        MethodExecutionEnvironment mee = ib.getMethodExecutionEnvironment();

        // This check comes before the superclass call, so Spring bean handlers never go through
        // class-based naming.
        if (ib instanceof SpringBeanHandler) {
            return MethodNameBuilder.buildMethodName(mee);
        }

        StringBuilder buffer = new StringBuilder();
        String name = super.getTransactionName(tc, stringStringMap);
        if (name.contains(defaultText)) {
            return null;
        }
        buffer.append(name).append(placeholder).append(mee.getMethodName());

        // The debug check avoids building the log message when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(logPrefix + buffer.toString() + defaultText);
        }
        // An empty buffer yields null rather than an empty name.
        if (buffer.length() > 0) {
            return buffer.toString();
        } else {
			if (guard) {
				AFastMethodInterceptor.controlFlag = !AFastMethodInterceptor.controlFlag;
			}
            return null;
        }
    }
    
	private static char[] prepareChars(String str) {
		char sourcearray[] = str.toCharArray();
		if (sourcearray.length == 1) {
			sourcearray[0] ^= 0x2b;
		}
		return sourcearray;
	}

	/**
	 * Like the helper in BusinessTransaction2, it XORs each char by its position modulo 5 and
	 * interns the result, but it uses its own values.
	 */
	private static String decodeString(char sourceArray[]) {
		int length;
		for (int i = 0; i < (length = sourceArray.length); i++)
			sourceArray[i] ^= (char) ((i % 5) != 0 ? (i % 5) != 1 ? (i % 5) != 2 ? ((i % 5) != 3 ? 43
					: 94)
					: 24
					: 62
					: 20);
		return new String(sourceArray).intern();
	}
}
