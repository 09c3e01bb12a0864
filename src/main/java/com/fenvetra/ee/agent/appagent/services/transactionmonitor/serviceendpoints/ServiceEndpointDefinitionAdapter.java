package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

/**
 * Presents a service endpoint definition as the custom match point it is matched with.
 */
class ServiceEndpointDefinitionAdapter extends CustomMatchPointDefinition {
    private static final long serialVersionUID = 1L;

    ServiceEndpointDefinitionAdapter(ServiceEndpointDefinition definition) {
        CustomMatchPointDefinition rule = definition.getMatchPointRule();
        if (rule != null) {
            rule.deepCopy(this);
        }
        setId(definition.getId());
        setEntryPointType(definition.getEntryPointType());
    }
}
