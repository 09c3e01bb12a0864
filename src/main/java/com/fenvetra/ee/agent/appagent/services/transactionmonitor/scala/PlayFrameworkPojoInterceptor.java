/*
 * Starts a POJO business transaction in the transaction monitor on each intercepted method entry,
 * then defers to AbstractInterceptor.onMethodBegin. isPojoEntryPoint reports true. The name,
 * description and logger category are built by decodeString, which applies its own five-key XOR
 * cycle.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Interceptor for detecting and handling initiation of Play Framework Business Transactions
 * 
 */
@Deprecated
public class PlayFrameworkPojoInterceptor extends AbstractInterceptor {
    private static final int interceptorId = FastInterceptorClassRegistry.Id.PlayFrameworkEntryPointInterceptor.ordinal();
    private static final String interceptorName;
    /**
     * Static initializers run in textual order, so this runs before the static block; this is fine
     * because decodeString and decodeChars depend on no static state.
     */
    private static final String interceptorDescription = decodeString(decodeChars(""));

    private static final Logger log;

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onMethodBegin(Object instrumentedObject, String methodName, String methodDesc, Object[] params, int methodCallId) {
        // Passes a null match rule and a null name, and starts the transaction before the
        // superclass hook so that call runs with the transaction already begun.
        TransactionMonitorService.getTransactionMonitor().startTransaction(TransactionEntryPointType.POJO,
            BusinessTransactionType.POJO, (IMatchPointRule) null, (String) null);

        return super.onMethodBegin(instrumentedObject, methodName, methodDesc, params, methodCallId);
    }

    @Override
    protected boolean isPojoEntryPoint() {
        return true;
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

    static {
        interceptorName = decodeString(decodeChars(""));
        log = Logger.getLogger(decodeString(decodeChars("")));
    }

    /**
     * Same in-place XOR scheme as the other interceptors but with its own keys; for example index
     * 3 gives 3 % 5 = 3 and key 50.
     */
    private static String decodeString(char[] charArray) {
        int len = charArray.length;
        char[] result = charArray;
        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 31;
                    break;
            }
            result[i] = (char) (result[i] ^ key);
        }
        return (new String(result)).intern();
    }

    /**
     * A one-char input is first XORed with 0x1f at index 0, then with 11 by decodeString.
     */
    private static char[] decodeChars(String text) {
        char[] result = text.toCharArray();
        if (result.length == 1) {
            result[0] = (char) (result[0] ^ '\u001f');
        }
        return result;
    }
}
