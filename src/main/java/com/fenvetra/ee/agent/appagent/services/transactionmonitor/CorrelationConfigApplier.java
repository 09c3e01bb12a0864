/*
 * Applies the backend definitions of a configuration snapshot through TransactionConfigManager.
 * configure stamps each definition with the resolver's current identity and the default
 * properties, collects them in snapshot order, and passes the list, the repeat flag and the
 * default backend to applyDefinitions. FlowControl.counter is shared state. It is read once on
 * entry, and when it is nonzero collection stops after one definition. It is incremented after
 * applying whenever AFastMethodInterceptor.stateFlag is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendIdentityResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CorrelationConfigApplier extends AbstractConfigHandler {

    private static final String componentName;

    // Restores the masked component name
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 61;
                    break;
            }
            // The key is picked by index modulo 5, so index 7 takes the case-2 key and index 10
            // wraps back to case 0.
            chars[i] = (char) (chars[i] ^ key);
        }
        componentName = new String(chars).intern();
    }

    @Override
    protected String getComponentName() {
        return componentName;
    }

    @Override
    public void configure(ConfigSnapshot configSnapshot, boolean repeatedApply) {
        // The counter is read once, so the loop check and the later write-back both start from the
        // same value.
        int counter = FlowControl.counter;
        List<BackendDefinition> defs = new ArrayList<BackendDefinition>(configSnapshot.getDefinitions().size());
        Iterator<BackendDefinition> defIt = configSnapshot.getDefinitions().iterator();
        while(defIt.hasNext()) {
        	BackendDefinition def = defIt.next();
        	// The definition is changed in place before it is added, so the manager only ever
        	// receives stamped definitions.
        	def.applyIdentity(BackendIdentityResolver.currentIdentity, BackendDefinition.defaultProperties);
        	defs.add(def);
        	// With a nonzero counter the loop stops after the first definition. An empty snapshot
        	// gives an empty list either way.
        	if (counter != 0) {
        		break;
        	}
        }
        TransactionConfigManager.getInstance().applyDefinitions(defs, repeatedApply, BackendDefinition.getDefaultBackend());
        if (AFastMethodInterceptor.stateFlag) {
            counter++;
            FlowControl.counter = counter;
        }
    }

}
