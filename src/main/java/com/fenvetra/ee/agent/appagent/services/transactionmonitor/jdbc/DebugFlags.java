package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Switches of the JDBC monitor and the shared record of the statements, batches and connection URLs
 * that the JDBC interceptors collect for snapshots.
 */
public final class DebugFlags {
    private static final Logger logger = Logger.getLogger(DebugFlags.class.getName());

    public static volatile boolean debugEnabled;
    public static volatile boolean enabled;
    public static volatile boolean verbose;

    private static final JdbcTransactionTracker tracker =
            new JdbcTransactionTracker(new ThreadLocalStore<JdbcStatementCache>());
    private static final Map<Connection, String> urlsByConnection =
            Collections.synchronizedMap(new WeakHashMap<Connection, String>());
    private static final Set<String> instrumentedClasses =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static final List<DebugFlagsListener> listeners = new CopyOnWriteArrayList<DebugFlagsListener>();

    private DebugFlags() {
    }

    public static void register(DebugFlagsListener listener) {
        listeners.add(listener);
        listener.flagsChanged();
    }

    public static void enable() {
        enabled = true;
        for (DebugFlagsListener listener : listeners) {
            listener.flagsChanged();
        }
    }

    public static boolean isActive() {
        return enabled;
    }

    public static JdbcTracker getTracker() {
        return tracker;
    }

    public static void recordStatement(Object statement, String sql, boolean track) {
        if (statement == null) {
            return;
        }
        tracker.put(statement, sql, track || enabled);
    }

    public static String getStatementDetail(Object statement, String className) {
        String sql = tracker.lookupSql(statement);
        if (sql == null && verbose) {
            logger.debug("No SQL recorded for statement of " + className);
        }
        return sql;
    }

    public static void addBatchSql(Object statement, String sql) {
        tracker.recordStatement(statement, sql);
    }

    public static void addBatchParameters(Object statement) {
        tracker.recordExecution(statement);
    }

    public static BatchedStatementInfo getBatchInfo(Object statement) {
        return tracker.findBatchInfo(statement);
    }

    public static void clearBatch(Object statement) {
        if (statement != null) {
            tracker.forget(statement);
        }
    }

    public static void recordNullBind(Object statement, Integer parameterIndex, Object nullMarker) {
        tracker.setBindValue(statement, parameterIndex, nullMarker);
    }

    public static String getCachedUrl(Connection conn) {
        return urlsByConnection.get(conn);
    }

    public static void cacheUrl(Connection conn, String url) {
        if (conn != null && url != null) {
            urlsByConnection.put(conn, url);
        }
    }

    public static String getConnectionName(Connection conn) throws SQLException {
        if (conn == null) {
            return null;
        }
        String url = getCachedUrl(conn);
        if (url == null) {
            url = conn.getMetaData().getURL();
            cacheUrl(conn, url);
        }
        return url;
    }

    public static void recordClass(String classSignature) {
        if (instrumentedClasses.add(classSignature) && debugEnabled) {
            logger.debug("JDBC class instrumented: " + classSignature);
        }
    }
}
