/*
 * Connects RMI settings to the transaction monitor's configuration lifecycle. configWasArmed
 * passes config data to a TransactionRuleRegistrar. instrument then works on that same registrar:
 * it attaches it to the instrumentation and snapshot contexts and registers its rules.
 * processConfig applies the RMI identity defaults and properties to the snapshot's backend
 * definitions and publishes the resulting list to RmiBackendConfig.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractConfigHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSnapshot;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;

import java.util.ArrayList;
import java.util.List;

public class RmiExitPointConfigurator extends AbstractConfigHandler {
    private static final String strings = xorToString("".toCharArray());

    /**
     * One registrar per configurator, shared by configWasArmed and instrument, so the rules that
     * instrument registers are the ones configured earlier.
     */
    private final TransactionRuleRegistrar rules = new TransactionRuleRegistrar();

    @Override
    public void configWasArmed(ConfigData data, IConfigManager configManager) {
        rules.configure(data, configManager);
    }

    @Override
    public void instrument(InstrumentationContext context, SnapshotContext snapshotContext) {
        // attach must come before register, and the last two arguments are passed as null.
        rules.attach(context, snapshotContext, null, null);
        rules.register();
    }

    @Override
    public void processConfig(ConfigSnapshot snapshot, boolean configUpdated) {
        // The flag is read once, so the whole loop sees one value. When it is true, the loop stops
        // after the first definition, and at most one definition is published.
        boolean suppress = RmiExitCall.suppressFlag;
        // Sized to the snapshot's definition count; the list holds the same definition objects the
        // snapshot returned.
        List<BackendDefinition> backendDefs = new ArrayList<BackendDefinition>(snapshot.getBackendDefinitions().size());
        for (BackendDefinition backendDefinition : snapshot.getBackendDefinitions()) {
            backendDefinition.setDefaults(BackendDiscoveryDefaults.rmiIdentityOptions, BackendDefinition.rmiProps);
            backendDefs.add(backendDefinition);
            if (suppress)
                break;
        }
        // The updated-config flag is passed through unchanged with the collected list.
        RmiBackendConfig.setBackendDefinitions(backendDefs, configUpdated);
    }

    @Override
    protected String getHandlerName() {
        return strings;
    }

    // Decodes the obfuscated string constant.
    private static String xorToString(char[] c) {
        // XORs each character in place with a key picked by index modulo 5, cycling through five
        // keys, then interns the result.
        for (int i = 0; i < c.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 84;
                    break;
            }
            c[i] ^= key;
        }
        return new String(c).intern();
    }
}
