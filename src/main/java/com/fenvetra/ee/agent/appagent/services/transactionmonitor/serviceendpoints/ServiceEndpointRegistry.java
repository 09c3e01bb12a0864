/*
 * Holds the service endpoint configuration that the resolvers read: a list of custom match points
 * built from ServiceEndpointDefinitions and a list of ServiceEndpointMatchConfigs. Each setter
 * ignores null; otherwise it clears and refills its list and recomputes an enabled flag that is
 * true when at least one entry is enabled. isEnabled and isActive both report whether either flag
 * is set. Definitions are wrapped in ServiceEndpointDefinitionAdapter and sorted by
 * MatchPointOrderComparator after loading. The getters hand out the plain ArrayLists directly, so
 * callers see later updates and any change made through them alters the registry; only the two
 * flags are volatile.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Service Endpoint registry
 */

public class ServiceEndpointRegistry
{
    /**
     * Volatile so that readers on other threads see the latest value of each flag without locking.
     */
    private volatile boolean definitionsEnabled = false;
    private volatile boolean configsEnabled = false;
    private final List<CustomMatchPointDefinition> customMatchPoints = new ArrayList<CustomMatchPointDefinition>();
    private final List<ServiceEndpointMatchConfig> matchConfigs = new ArrayList<ServiceEndpointMatchConfig>();
    // control-flow flag; when non-zero, loops stop after their first element
    public static int controlFlowFlag;

    public List<CustomMatchPointDefinition> getCustomMatchPoints() {
        return customMatchPoints;
    }

    public List<ServiceEndpointMatchConfig> getMatchConfigs() {
        return matchConfigs;
    }

    public void reset()
    {

    }

    public void setDefinitions(List<ServiceEndpointDefinition> definitions) {
        // Read once so the whole load uses one value; when it is non-zero, only the first
        // definition is loaded.
        int flowFlag = controlFlowFlag;
        //sanity check
        if (definitions == null) {
            // A null list leaves the previous match points and flag unchanged, whereas an empty
            // list clears them and disables definitions.
            return;
        }

        // The flag is reset before clearing, so it ends up true only if some definition in this
        // new list is enabled.
        definitionsEnabled = false;
        customMatchPoints.clear();
        for (ServiceEndpointDefinition definition : definitions)
        {
            customMatchPoints.add(new ServiceEndpointDefinitionAdapter(definition));
            if (definition.getMatchPointRule().isEnabled())
                definitionsEnabled = true;
            if (flowFlag != 0)
                break;
        }
        // Sorts the list in place; the list returned is the same object, so its value is not
        // needed here.
        sortMatchPoints(customMatchPoints);
    }

    public void setMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs) {
        int flowFlag = controlFlowFlag;
        //sanity check
        if (matchConfigs == null) {
            return;
        }

        // Same rule as for definitions: a single enabled config is enough to set the flag.
        configsEnabled = false;
        this.matchConfigs.clear();
        for (ServiceEndpointMatchConfig matchConfig : matchConfigs)
        {
            this.matchConfigs.add(matchConfig);
            if (matchConfig.isEnabled())
                configsEnabled = true;
            if (flowFlag != 0)
                break;
        }
    }

    public boolean isEnabled2() {
        // For example, with every definition disabled and one match config enabled, this returns
        // true.
        return configsEnabled || definitionsEnabled;
    }

    public boolean isEnabled() {
        return isEnabled2();
    }

    public boolean isActive() {
        return isEnabled2();
    }

    @Override
    public String toString() {
        return messages[1] + isEnabled2() + messages[3] + customMatchPoints + messages[0] + matchConfigs + messages[2];
    }


    private List<CustomMatchPointDefinition> sortMatchPoints(List<CustomMatchPointDefinition> matchPoints)
    {
        // Never null when called from setDefinitions, since customMatchPoints is final and
        // initialized at construction.
        if (matchPoints == null)
            return new ArrayList<CustomMatchPointDefinition>();
        CollectionUtil.sort(matchPoints, new MatchPointOrderComparator());
        return matchPoints;
    }


    private static final String[] messages;

    static {
        messages = new String[]{decode(""),
                                  decode(""),
                                  decode(""),
                                  decode("")};
    }

    // reverses the XOR obfuscation of a string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int[] key = {26, 14, 8, 106, 10};
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= key[i % 5];
        }
        return new String(chars).intern();
    }

}
