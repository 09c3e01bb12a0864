package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A task that registers the endpoints a diagnostic collector has seen since
 * the last run and keeps the ids that come back, so that lookups find them.
 */
class ExitCallFlushTask implements JavaSpecificHook {
    final AbstractDiagnosticCollector owner;
    private final AbstractDiagnosticCollector source;

    public ExitCallFlushTask(AbstractDiagnosticCollector owner, AbstractDiagnosticCollector source) {
        this.owner = owner;
        this.source = source;
    }

    @SuppressWarnings("unchecked")
    public void run() {
        if (AbstractDiagnosticCollector.isSuspended(source)) {
            return;
        }
        CacheMap<String, ResolvedEndpoint> keyCache = AbstractDiagnosticCollector.getKeyCache(source);
        Set<ResolvedEndpoint> pending = AbstractDiagnosticCollector.getPendingKeys(source);
        List<ApplicationDiagnosticData> batch = AbstractDiagnosticCollector.getDiagnosticData(source);
        ErrorReportClient client = AbstractDiagnosticCollector.getDataSource(source);

        for (ResolvedEndpoint endpoint : keyCache.values()) {
            if (pending.add(endpoint)) {
                batch.add(source.createDiagnosticData(client, endpoint.getName(), endpoint.getNamespace(),
                        endpoint.getKind(), endpoint.getAttributes()));
            }
        }
        if (batch.isEmpty()) {
            return;
        }

        ErrorReportClient.Result result = client.register(batch, AbstractDiagnosticCollector.getLogger(source));
        CacheMap<String, Object> valueCache = AbstractDiagnosticCollector.getValueCache(source);
        for (Map.Entry<String, Long> registered : result.getResultMap().entrySet()) {
            valueCache.put(registered.getKey(), registered.getValue());
            keyCache.remove(registered.getKey());
        }
        List<String> ignored = result.getSecond();
        for (String key : ignored) {
            keyCache.remove(key);
        }
        AbstractDiagnosticCollector.setCounter(source,
                AbstractDiagnosticCollector.getCounter(source) + ignored.size());
        batch.clear();
        pending.clear();
    }
}
