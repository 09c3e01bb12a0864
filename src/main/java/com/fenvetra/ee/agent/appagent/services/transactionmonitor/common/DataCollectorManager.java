package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Copies the data that the data collectors gathered for a transaction onto
 * the snapshot exit calls that it makes.
 */
public class DataCollectorManager {

    public void collect(TransactionContext2 transaction, SnapshotExitCall call) {
        Map<String, String> data = transaction != null ? transaction.getDataCollector() : null;
        if (call == null || data == null || data.isEmpty()) {
            return;
        }
        List<NameValuePair> properties = new ArrayList<NameValuePair>();
        NameValuePair[] existing = call.getProperties();
        if (existing != null) {
            Collections.addAll(properties, existing);
        }
        for (Map.Entry<String, String> entry : data.entrySet()) {
            properties.add(new NameValuePair(entry.getKey(), entry.getValue()));
        }
        call.setProperties(properties.toArray(new NameValuePair[properties.size()]));
    }
}
