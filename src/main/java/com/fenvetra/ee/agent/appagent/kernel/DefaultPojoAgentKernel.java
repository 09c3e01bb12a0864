/*
 * Minimal POJO kernel that loadKernel builds directly when no kernel class can be loaded by
 * reflection. It reports POJO for both business-transaction and entry-point types and supplies a
 * plain DefaultAgentLogger instead of a bytecode engine. It runs work on the transaction's own
 * thread and returns a component name decoded once at class load.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.DefaultAgentLogger;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class DefaultPojoAgentKernel extends BaseKernelService{

    private static final String decodedStrings;

    static {
        // Decodes the component name by XORing each char with a five-value key cycle chosen by
        // index mod 5 (31, 2, 92, 112, 87). The result is interned so every instance returns the
        // same String.
        char[] c = "".toCharArray();
        for (int i=0,k=0;i<c.length;i++,k=i%5) {
            char curChar = c[i];
            int decodeChar;
            switch (k) {
                case 0:
                    decodeChar = 31;
                    break;
                case 1:
                    decodeChar = 2;
                    break;
                case 2:
                    decodeChar = 92;
                    break;
                case 3:
                    decodeChar = 112;
                    break;
                case 4:
                    decodeChar = 87;
                    break;
                default:
                    decodeChar = curChar;
            }
            c[i] = (char)(curChar^decodeChar);
        }
        decodedStrings = new String(c).intern();
    }

    @Override
    public AgentLogger createBciEngine(String configFileName, String processName) {
        // Both arguments are ignored. The returned logger does not depend on configuration.
        return new DefaultAgentLogger();
    }

    @Override
    public BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.POJO;
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.POJO;
    }

    @Override
    public Thread createThread(TransactionContext2 tx) {
        // No new thread is started; the thread already held by the transaction context is
        // returned.
        return tx.getThread();
    }

    @Override
    public String getComponentName() {
        return decodedStrings;
    }
}
