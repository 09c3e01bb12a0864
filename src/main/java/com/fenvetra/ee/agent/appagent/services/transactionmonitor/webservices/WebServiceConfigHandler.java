/*
 * Applies backend definitions from a configuration snapshot to web service exit calls. Each
 * definition gets the web-service identity options bound and is collected into a list. The list
 * goes to AbstractWebServiceExitCall and then to WebServiceExitCall, together with the started
 * flag. The default name is a string decoded once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractConfigHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.WebServiceExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSnapshot;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;

import java.util.ArrayList;
import java.util.List;

public class WebServiceConfigHandler extends AbstractConfigHandler {

    private static final String decodedString;

    // decodes the obfuscated default name
    static {
        // Each character is XORed with a key chosen by its index modulo 5, and the result is
        // interned.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        decodedString = new String(chars).intern();
    }
    
    @Override
    public void applyConfig(ConfigSnapshot snapshot, boolean started) {

	// The list is sized to the snapshot's definition count, which is the most it can hold.
	List<BackendDefinition> exitcalls = new ArrayList<BackendDefinition>(snapshot.getBackendDefinitions().size());
        for (BackendDefinition it : snapshot.getBackendDefinitions()) {
            // The list holds the snapshot's own definition objects, so whatever
            // bindIdentityOptions sets on them is what both configure calls receive.
            it.bindIdentityOptions(
                    BackendDiscoveryDefaults.webServiceIdentityOptions,
                    BackendDefinition.webServiceIdentityProps);
            
            exitcalls.add(it);
	    // When AbstractWebServiceEntryPoint.enabled is true, the loop stops after the first
	    // definition, so the list has at most one entry. With no definitions the list stays empty,
	    // and both configure calls still run.
	    if( AbstractWebServiceEntryPoint.enabled )
	       break;
        }

        // AbstractWebServiceExitCall is configured before WebServiceExitCall, and both get the
        // same list and flag.
        AbstractWebServiceExitCall.configure(exitcalls, started);
        WebServiceExitCall.configureExitCalls(exitcalls, started);
    }

    @Override
    protected String getDefaultName() {
        return decodedString;
    }
}
