package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Collections;
import java.util.List;

/**
 * The request data of a snapshot: its elements and the correlation id of the
 * transaction it captured.
 */
public class SnapshotData {
    private List<SnapshotElement> elements = Collections.emptyList();
    private String correlationId;

    public void setElements(List<SnapshotElement> elements) {
        this.elements = elements != null ? elements : Collections.<SnapshotElement>emptyList();
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }
}
