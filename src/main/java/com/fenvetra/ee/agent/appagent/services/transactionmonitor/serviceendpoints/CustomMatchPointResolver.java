/*
 * Resolves an entry point from the registry's custom match points: ServiceEndpointFactory picks
 * the match point config that fits the transaction context, and that config is turned into a
 * ResolvedEntryPoint. A null result or the factory's NO_MATCH sentinel gives null. For entry point
 * types outside the supported set, the definition's own name is used. For supported types, the
 * first name gathered on the config is preferred, and when there are none the result depends on
 * the registry's static control flow flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTLookup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomMatchPointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ServiceEndpointFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Resolves the entry point from the custom match points of the service endpoint definitions.
 * 
 */
public class CustomMatchPointResolver implements EntryPointResolver
{
    private static final Logger logger = Logger.getLogger(decode(""));
    private static final String debugPrefix = decode("");

    public ResolvedEntryPoint resolveEntryPoint(ServiceEndpointRegistry serviceEndpointRegistry, TransactionContext3 context, TransactionMatcher transactionMatcher,
                                                EntryPointConfigurator entryPointConfigurator, BTLookup btLookup) {

        // No hint and an empty set of previous matches are passed, so each call starts the search
        // fresh; the EntryPointConfigurator and BTLookup arguments are not used.
        Set<String> hint = null;
        HashSet<String> prevMatches = new HashSet<String>();
        final CustomMatchPointConfig config = ServiceEndpointFactory.findMatchPoint(serviceEndpointRegistry.getCustomMatchPoints(), context, transactionMatcher, hint, prevMatches, null);
        if(logger.isDebugEnabled()) {
            logger.debug(debugPrefix + config);
        }
        // NO_MATCH is compared by identity, so only the factory's own sentinel instance counts as
        // no match.
        if (null == config || ServiceEndpointFactory.NO_MATCH == config) {
            return null;
        }
        CustomMatchPointDefinition def = config.getDefinition();
        // Unsupported types never consult the names collected on the config and always resolve to
        // the definition name.
        if (!isSupportedEntryPointType(def.getEntryPointType())) {
            return new ResolvedEntryPoint(def.getName(), def.getEntryPointType());
        }

        final Set<String> names = config.getNames();
        if (null != names && names.size() > 0) {
            // Only one name is taken, and which one comes first depends on the iteration order of
            // the set the config returns.
            return new ResolvedEntryPoint(names.iterator().next(), def.getEntryPointType());
        }
        // With the flag at zero, a supported type that gathered no names resolves to nothing
        // instead of falling back to the definition name.
        if (ServiceEndpointRegistry.controlFlowFlag == 0) {
            return null;
        }
        return new ResolvedEntryPoint(def.getName(), def.getEntryPointType());
    }


    /**
     * Lists the types whose resolved name is taken from the names collected on the match point
     * config.
     */
    private boolean isSupportedEntryPointType(TransactionEntryPointType entryPointType) {
        return entryPointType == TransactionEntryPointType.SERVLET ||
                entryPointType == TransactionEntryPointType.ASP_DOTNET ||
                entryPointType == TransactionEntryPointType.POJO ||
                entryPointType == TransactionEntryPointType.POCO ;
    }

    // reverses the XOR obfuscation of a string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x39;
        }
        int[] key = {93, 55, 70, 72, 57};
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= key[i % 5];
        }
        return new String(chars).intern();
    }
}
