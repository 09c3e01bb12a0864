package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of POJO match point definitions that the agent carries itself.
 */
public class LocalPojoEntry {

    private final List<CustomMatchPointDefinition> definitions = new ArrayList<CustomMatchPointDefinition>();

    void addMatchPointDefinition(CustomMatchPointDefinition definition) {
        definitions.add(definition);
    }

    public List<CustomMatchPointDefinition> getMatchPointDefinitions() {
        return Collections.unmodifiableList(definitions);
    }
}
