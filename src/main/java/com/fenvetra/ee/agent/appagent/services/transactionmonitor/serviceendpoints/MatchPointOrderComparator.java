package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.Comparator;

/**
 * Orders match points by the order in which they were defined.
 */
class MatchPointOrderComparator implements Comparator<CustomMatchPointDefinition> {

    public int compare(CustomMatchPointDefinition a, CustomMatchPointDefinition b) {
        return Long.compare(a.getId(), b.getId());
    }
}
