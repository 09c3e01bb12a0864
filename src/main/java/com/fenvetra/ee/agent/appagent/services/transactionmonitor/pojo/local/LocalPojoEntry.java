package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named group of POJO match point definitions that the agent carries itself.
 */
public class LocalPojoEntry {

    private final String name;
    private final List<CustomMatchPointDefinition> definitions = new ArrayList<CustomMatchPointDefinition>();

    public LocalPojoEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    void addMatchPointDefinition(CustomMatchPointDefinition definition) {
        definitions.add(definition);
    }

    public List<CustomMatchPointDefinition> getMatchPointDefinitions() {
        return Collections.unmodifiableList(definitions);
    }
}
