package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Periodic task that flushes the collected bind values of a shared statement cache.
 */
class CacheFlusher implements Runnable {
    private static final Logger logger = Logger.getLogger(CacheFlusher.class.getName());

    private final JdbcStatementCache cache;

    CacheFlusher(JdbcStatementCache cache) {
        this.cache = cache;
    }

    public void run() {
        try {
            cache.flush();
        } catch (Exception e) {
            logger.warn("Flushing the JDBC statement cache failed", e);
        }
    }
}
