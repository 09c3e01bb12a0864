package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The data that a snapshot sends besides its call graph: the request data elements of its
 * transaction, the correlation id of the transaction it captured and the data of other agents.
 */
public class SnapshotData {
    private final long id;
    private final List<TransactionData> transactionData = new ArrayList<TransactionData>();
    private List<SnapshotElement> elements = Collections.emptyList();
    private String correlationId;

    public SnapshotData(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public List<TransactionData> getTransactionData() {
        return transactionData;
    }

    public List<SnapshotElement> getElements() {
        return elements;
    }

    public void setElements(List<SnapshotElement> elements) {
        this.elements = elements != null ? elements : Collections.<SnapshotElement>emptyList();
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    /** Adds values to the transaction properties that a segment already carries. */
    public static void addProperties(RequestSegmentData segment, Map<String, String> values) {
        if (values.isEmpty()) {
            return;
        }
        Map<String, String> properties = NameValuePair.convertNameValuePairsToOrderedMap(segment.getTransactionProperties());
        properties.putAll(values);
        segment.setTransactionProperties(NameValuePair.convertMap(properties));
    }
}
