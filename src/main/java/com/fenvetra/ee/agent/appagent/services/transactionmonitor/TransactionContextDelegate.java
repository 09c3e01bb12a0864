package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ContextRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the context records of a request context.
 */
public class TransactionContextDelegate {
    private volatile List<ContextRecord> records = Collections.emptyList();

    public List<ContextRecord> getRecords() {
        return records;
    }

    public void setRecords(List<ContextRecord> records) {
        this.records = records != null ? new ArrayList<ContextRecord>(records) : Collections.<ContextRecord>emptyList();
    }
}
