package com.fenvetra.ee.controller.api.dto.serviceendpoint;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import java.util.ArrayList;
import java.util.Collection;

public class ServiceEndpointDefinitions implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private long timestamp;

    private Collection<CustomMatchPointDefinition> matchPoints = new ArrayList<CustomMatchPointDefinition>();

}
