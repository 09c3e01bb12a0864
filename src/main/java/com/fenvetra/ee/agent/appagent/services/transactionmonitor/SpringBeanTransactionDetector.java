/*
 * Discovers Spring bean business transactions, reporting SPRING_BEAN as both the transaction type
 * and the entry point type. getMatcher hands out one SpringBeanMatcher per detector.
 * matchesRequest reads a transaction name from the CorrelationContext singleton, not from its
 * argument. A non-null name is passed to registerFromProperties, whose answer becomes the match
 * result; a null name means no match. Log messages and the logger name are decoded at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.CorrelationContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SpringBeanTransactionDetector extends BaseTransactionDiscoverer {
    private static final Logger LOG;
    private TransactionMatcher provider = new SpringBeanMatcher();
    private static final String[] strings;

    static {
        // Index 0 is logged when no name is found, index 1 on entry at trace level, and index 2
        // prefixes the name at debug level.
        strings = new String[]{decodeString(xorChars("")),
                decodeString(xorChars("")), decodeString(xorChars(""))};
        LOG = Logger.getLogger(decodeString(xorChars("")));
    }

    public SpringBeanTransactionDetector(AgentContext context) {
        super(context);
    }

    @Override
    protected BusinessTransactionType getTransactionType() {
        return BusinessTransactionType.SPRING_BEAN;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.SPRING_BEAN;
    }

    @Override
    protected TransactionMatcher getMatcher() {
        return this.provider;
    }

    @Override
    protected boolean matchesRequest(TransactionContext3 context) {
        // Level checks keep the messages from being built when the level is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace(strings[1]);
        }

        String transactionName = CorrelationContext.getInstance().getValue();
        if (transactionName != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[2] + transactionName + "");
            }

            // The match succeeds only if registerFromProperties accepts the name.
            return this.registerFromProperties(transactionName);
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[0]);
            }

            return false;
        }
    }

    // Single-character strings get an extra mask before the positional XOR decode.
    private static char[] xorChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x77;
        }

        return cs;
    }

    // Reverses the positional XOR masking applied to stored strings.
    private static String decodeString(char[] cs) {
        // Mutates the given array in place and returns the interned String built from it.
        int length = cs.length;
        char[] cs1 = cs;

        // Keys cycle every five positions (107, 80, 65, 87, 119); the fifth key, 119, is the same
        // value as 0x77.
        for (int i = 0; (length = length) > i; i++) {
            char[] cs2 = cs1;
            int i1 = i;
            char c = cs2[i1];
            int i2;
            switch (i % 5) {
                case 0:
                    i2 = 107;
                    break;
                case 1:
                    i2 = 80;
                    break;
                case 2:
                    i2 = 65;
                    break;
                case 3:
                    i2 = 87;
                    break;
                default:
                    i2 = 119;
            }

            cs2[i1] = (char) (c ^ i2);
        }

        return new String(cs1).intern();
    }
}
