package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the segments that the enricher held back, by request, and gives them to the sender once they have
 * waited long enough for their end user data; when full, the oldest segment goes first.
 */
class EnrichmentHandler implements DeferredSegmentStore {

    static final long MAX_DEFER_MS = 30000L;
    static final int CAPACITY = 500;

    private final SnapshotDataEnricher enricher;
    private final Map<String, Deferred> deferred = new LinkedHashMap<String, Deferred>();

    EnrichmentHandler(SnapshotDataEnricher enricher) {
        this.enricher = enricher;
    }

    public synchronized void defer(RequestSegmentData segment, String requestKey, String requestName) {
        deferred.remove(requestKey);
        deferred.put(requestKey, new Deferred(segment, requestName, TimeUtil.now()));
    }

    public synchronized Collection<RequestSegmentData> takeSegments() {
        List<RequestSegmentData> ready = new ArrayList<RequestSegmentData>();
        long now = TimeUtil.now();
        int excess = deferred.size() - CAPACITY;
        for (Iterator<Deferred> it = deferred.values().iterator(); it.hasNext(); ) {
            Deferred entry = it.next();
            if (excess > 0 || now - entry.deferredAt >= MAX_DEFER_MS) {
                SnapshotSender.appendLogSummary(entry.segment, entry.requestName);
                ready.add(entry.segment);
                it.remove();
                excess--;
            }
        }
        return ready;
    }

    private static final class Deferred {
        final RequestSegmentData segment;
        final String requestName;
        final long deferredAt;

        Deferred(RequestSegmentData segment, String requestName, long deferredAt) {
            this.segment = segment;
            this.requestName = requestName;
            this.deferredAt = deferredAt;
        }
    }
}
