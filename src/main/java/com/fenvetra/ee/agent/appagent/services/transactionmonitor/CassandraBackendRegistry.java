package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Collections;
import java.util.List;

/**
 * The Cassandra backend definitions that the configuration handler registers, and the default
 * Cassandra backend that the CQL exit calls are named after.
 */
public final class CassandraBackendRegistry {
    private static final CassandraBackendRegistry instance = new CassandraBackendRegistry();

    private volatile List<BackendDefinition> definitions = Collections.emptyList();
    private volatile BackendDefinition defaultBackend;

    private CassandraBackendRegistry() {
    }

    public static CassandraBackendRegistry getInstance() {
        return instance;
    }

    public void register(List<BackendDefinition> definitions, boolean reinstrument, BackendDefinition defaultBackend) {
        this.definitions = definitions != null ? definitions : Collections.<BackendDefinition>emptyList();
        this.defaultBackend = defaultBackend;
        if (reinstrument) {
            TransactionMonitorService.getTransactionMonitor().reinstrument();
        }
    }

    public BackendDefinition getDefaultBackend() {
        return defaultBackend;
    }
}
