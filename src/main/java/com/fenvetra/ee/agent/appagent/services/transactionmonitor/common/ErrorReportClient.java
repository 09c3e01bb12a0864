package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.collections.Pair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registers the diagnostic data (errors, exceptions, memory leaks, service
 * endpoint diagnostics) that the agent reports and hands back the id each key
 * is reported under. Keys already seen keep their id; counts are kept per key
 * until the client is flushed. Nothing is registered before the agent has a
 * configuration channel.
 */
public class ErrorReportClient {
    private final IConfigurationChannel configChannel;
    private final Map<String, Long> registeredIds = new LinkedHashMap<String, Long>();
    private final Map<String, Long> counts = new HashMap<String, Long>();
    private final AtomicLong nextId = new AtomicLong(1L);
    private volatile boolean stopped;

    public ErrorReportClient(IConfigurationChannel configChannel) {
        this.configChannel = configChannel;
    }

    public synchronized Result register(List<ApplicationDiagnosticData> diagnosticData, Logger logger) {
        Map<String, Long> ids = new HashMap<String, Long>();
        List<String> ignored = new ArrayList<String>();
        if (this.stopped || diagnosticData == null || this.configChannel == null) {
            return new Result(ids, ignored);
        }
        for (ApplicationDiagnosticData data : diagnosticData) {
            String key = data.getKey();
            if (key == null) {
                continue;
            }
            Long id = this.registeredIds.get(key);
            if (id == null) {
                id = this.nextId.getAndIncrement();
                this.registeredIds.put(key, id);
            }
            ids.put(key, id);
            Long count = this.counts.get(key);
            this.counts.put(key, count == null ? 1L : count + 1L);
        }
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("Registered diagnostic data " + ids + (ignored.isEmpty() ? "" : ", ignored " + ignored));
        }
        return new Result(ids, ignored);
    }

    public synchronized Result queryErrors(List<?> requests, Logger logger) {
        Map<String, Long> result = new HashMap<String, Long>();
        if (requests != null) {
            for (Object request : requests) {
                if (request instanceof ApplicationDiagnosticData) {
                    String key = ((ApplicationDiagnosticData) request).getKey();
                    Long count = this.counts.get(key);
                    if (count != null) {
                        result.put(key, count);
                    }
                }
            }
        }
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("Error counts " + result);
        }
        return new Result(result, Collections.<String>emptyList());
    }

    public synchronized void flush() {
        this.counts.clear();
    }

    public synchronized void clear() {
        this.counts.clear();
    }

    public synchronized void reset() {
        this.registeredIds.clear();
        clear();
    }

    public void stop() {
        this.stopped = true;
    }

    /**
     * The ids (or counts) by key that a registration or query returned, and
     * the keys to leave out of further reports.
     */
    public static class Result extends Pair<Map<String, Long>, List<String>> {
        public Result(Map<String, Long> ids, List<String> ignored) {
            super(ids, ignored);
        }

        public Map<String, Long> getResultMap() {
            return getFirst();
        }
    }
}
