/*
 * Transaction monitor tied to the PYTHON_WEB business-transaction and entry-point types. Its type
 * name is unmasked once in the static block and returned for every instance. Entry-point detection
 * is handed to a BaseMatchPointRule.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.matchrule.BaseMatchPointRule;
import com.fenvetra.matchrule.EntryPointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BaseTransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class PythonWebProxy extends BaseTransactionMonitor
{
    public static boolean enabled;

    private static final String typeName;

    static
    {
        // decodes the masked type name with a repeating five-value XOR key
        char[] chars = "".toCharArray();
        // Each character is XORed with the key for its index modulo five, so every fifth character
        // shares a key.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Assigned only here, as a final field, so every instance returns the same interned
        // string.
        typeName = new String(chars).intern();
    }

    public PythonWebProxy()
    {
        // Both the business-transaction type and the entry-point type are PYTHON_WEB.
        super(BusinessTransactionType.PYTHON_WEB, TransactionEntryPointType.PYTHON_WEB);
    }

    @Override
    protected String getTypeName()
    {
        return typeName;
    }

    @Override
    protected EntryPointDetector createEntryPointDetector()
    {
        // A new BaseMatchPointRule is created on each call.
        return new BaseMatchPointRule();
    }
}
