/*
 * Resolves an entry point by walking the registry's service endpoint match configs in order and
 * asking the BTLookup for a name under each enabled config's discovery settings. The first
 * non-null name wins and is returned with that config's entry point type; if no config yields a
 * name, the result is null. Discovery must also be enabled on the EntryPointConfigurator,
 * otherwise no config is consulted. The registry's static control flow flag is read once per call,
 * and when it is non-zero the walk stops after the first config.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTLookup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ConfigEntryPointResolver implements EntryPointResolver
{
    private static final Logger logger = Logger.getLogger(decode(""));
    private static final int MAX_NAME_LENGTH = 100;
    private static final String debugPrefix = decode("");

    public ResolvedEntryPoint resolveEntryPoint(ServiceEndpointRegistry serviceEndpointRegistry, TransactionContext3 context, TransactionMatcher transactionMatcher,
                                                EntryPointConfigurator entryPointConfigurator, BTLookup btLookup)
    {
        // Copied into a local, so a change to the static flag while the loop runs does not affect
        // this call.
        int flowFlag = ServiceEndpointRegistry.controlFlowFlag;
        for (ServiceEndpointMatchConfig serviceEndpointMatchConfig : serviceEndpointRegistry.getMatchConfigs()) {
            if (serviceEndpointMatchConfig.isEnabled() && entryPointConfigurator.isDiscoveryEnabled()) {
                // The transactionMatcher argument is not used here; the name comes only from the
                // lookup against the context and this config's discovery settings.
                String btName = btLookup.resolveName(context, serviceEndpointMatchConfig.getDiscoveryConfig());
                if(logger.isDebugEnabled()) {
                    logger.debug(debugPrefix + btName);
                }
                // A null name means this config did not match, so the loop moves on to the next
                // config.
                if (btName != null)
                {
                    if (btName.length() > MAX_NAME_LENGTH)
                    {
                        btName = btName.substring(0, MAX_NAME_LENGTH - 1);
                    }
                    return new ResolvedEntryPoint(btName, serviceEndpointMatchConfig.getEntryPointType());
                }
            }
            if (flowFlag != 0) {
                break;
            }
        }
        return null;
    }

    // reverses the XOR obfuscation of a string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2f;
        }
        int[] key = {126, 85, 4, 86, 47};
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= key[i % 5];
        }
        return new String(chars).intern();
    }
}
