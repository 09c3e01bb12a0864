package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The summary part of a snapshot: the default values it starts from and the data gatherers whose
 * values it summarizes.
 */
public class SnapshotSummaryElement implements SnapshotElement {
    private final Map<String, String> defaults;
    private final List<ADataGathererConfig> gatherers;

    public SnapshotSummaryElement(Map<String, String> defaults, Collection<ADataGathererConfig> gatherers) {
        this.defaults = defaults != null ? defaults : Collections.<String, String>emptyMap();
        this.gatherers = gatherers != null ? new ArrayList<ADataGathererConfig>(gatherers)
                : Collections.<ADataGathererConfig>emptyList();
    }

    public void fillSegment(RequestSegmentData segment) {
        SnapshotData.addProperties(segment, defaults);
    }
}
