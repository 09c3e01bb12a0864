/*
 * Resolver that never resolves an entry point: it ignores all of its arguments and returns null
 * for every input, which is the same value the other resolvers return when nothing matches.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTLookup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;
import com.fenvetra.util.org.apache.log4j.Logger;

public class NullEntryPointResolver implements EntryPointResolver
{
    private static final Logger logger = Logger.getLogger(decode(""));

    public ResolvedEntryPoint resolveEntryPoint(ServiceEndpointRegistry serviceEndpointRegistry, TransactionContext3 context, TransactionMatcher transactionMatcher,
                                                EntryPointConfigurator entryPointConfigurator, BTLookup btLookup) {
        return null; 
    }

    // reverses the XOR obfuscation of a string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Unlike the other resolvers' versions, this one has no extra step for one-character
        // input; each character is simply XORed with the key entry at its index modulo five.
        int[] key = {2, 98, 71, 72, 112};
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= key[i % 5];
        }
        return new String(chars).intern();
    }
}
