/*
 * Handles the configuration section named by sectionName. On each update it binds the Cassandra
 * identity options to the backend definitions in the snapshot and collects them into a list. It
 * then registers that list with the CassandraBackendRegistry instance, passing along the update
 * flag and BackendDefinition.getEBackend().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSnapshot;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;

import java.util.ArrayList;
import java.util.List;

public class TransactionMonitorConfigHandler extends AbstractConfigHandler
{
    private static final CassandraBackendRegistry kicker = CassandraBackendRegistry.getInstance();
    private static final String sectionName = 
      decode("".toCharArray());

    @Override
    public void onConfigUpdate(final ConfigSnapshot configAsSnapshot, boolean update)
    {
        // flowFlag is read once per update; when it is non-zero, the loop stops after the first
        // definition, so at most one is registered. An empty snapshot registers an empty list.
        int flag = ThriftExitCallInterceptor.flowFlag;
        // The list is sized to the snapshot's definition count, which is an upper bound on how
        // many are added.
        final List<BackendDefinition> definitions =  new ArrayList<BackendDefinition>(configAsSnapshot.getBackendDefinitions().size());

        for (BackendDefinition   backendDefinition : configAsSnapshot.getBackendDefinitions())
        {
            // Binding is applied to the snapshot's own objects before they are added, so the
            // registry receives the bound definitions.
            backendDefinition.bindIdentityOptions(BackendDiscoveryDefaults.cassandraIdentityOptions, BackendDefinition.eProps);
            definitions.add(backendDefinition);
            if (flag != 0)
            {
                break;
            }
        }

        kicker.getInstance().register(definitions, update, BackendDefinition.getEBackend());
    }

    @Override
    protected String getSectionName()
    {
        return sectionName;
    }

    // Decodes an encoded string constant with a rotating XOR key.
    private static String decode(char[] chars)
    {
        // Keys cycle 79, 71, 52, 48, 119 by index % 5; there is no one-character pre-step here,
        // and the result is interned.
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
