/*
 * Keeps per-key JDBC statement state, where the key is the object passed as connection, in three
 * maps holding its SQL text, its positional bind values and its BatchedStatementInfo. In scheduled
 * mode the maps are identity-keyed BoundedCache instances, a CacheFlusher is scheduled every 5
 * seconds and a CacheSweeper is registered with the transaction monitor. Otherwise they are
 * ConcurrentStringMap instances (the SQL map may be a BoundedMapCache) and no task runs. Callers
 * store SQL with put, fill parameters with setBindValue, then fold calls into stats with
 * recordExecution or recordStatement. remove and forget drop entries.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.BoundedMapCache;
import com.fenvetra.ee.agent.util.ConcurrentStringMap;
import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.collections.FixedSizeLimit;
import com.fenvetra.ee.util.collections.bounded.BoundedCollectionPolicy;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.sql.SqlParameterizer;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

import static com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS;

class JdbcStatementCache {

    

    public static final int threshold = 5;
    private static Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    private final Map<Object, String> sqlByConnection;
    private Map<Object, Object[]> bindValuesByConnection;
    private final Map<Object, BatchedStatementInfo> statsByConnection;

    private final ScheduledTask flushTask;
    private final boolean scheduled;
    /**
     * Set when put rejects an entry, and cleared by clear and flush.
     */
    private boolean overflowed;

    /**
     * Limits overflow logging: handleOverflow writes messages only while its count is below 5 and
     * its rate is at most 5.
     */
    private final CounterState throttle = new CounterState();

    /**
     * Message constants
     */
    private static final String[] messages = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),

            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),

            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),

            decodeString(decodeChars("")),
    };



    /**
     * Each map is created with twice the limit that put enforces through getMaxSize. For example,
     * a max cache size of 1000 yields maps of capacity 2000.
     */
    JdbcStatementCache(boolean scheduled) {
        this.scheduled = scheduled;
        if (scheduled) {
            int size = TransactionMonitorService.getTransactionMonitor().getMaxCacheSize() * 2;
            sqlByConnection = new BoundedCache<Object, String>(IDENTITY_COMPARISONS, size, BoundedCollectionPolicy.DEFAULT_POLICY, messages[18], messages[17]);
            bindValuesByConnection = new BoundedCache<Object, Object[]>(IDENTITY_COMPARISONS, size, BoundedCollectionPolicy.DEFAULT_POLICY, messages[18], messages[15]);
            statsByConnection = new BoundedCache<Object, BatchedStatementInfo>(IDENTITY_COMPARISONS, size, BoundedCollectionPolicy.DEFAULT_POLICY, messages[18], messages[16]);
            // The first flush runs after 5 seconds and then every 5 seconds. The handle is kept so
            // shutdown can cancel it.
            flushTask = AgentConfiguration.getInstance().scheduleAtFixedRate(new CacheFlusher(this),
                    5, 5, AgentTimeUnit.SECONDS);

            registerFlusher();
        } else {
            if (TransactionMonitorService.getTransactionMonitor().isBoundedCacheEnabled()) {
                // Only the SQL map can be a BoundedMapCache, with a fixed limit of 200. The
                // bind-value and stats maps are ConcurrentStringMap in both branches.
                sqlByConnection = new BoundedMapCache<Object, String>(new FixedSizeLimit(200),
                        SnapshotService3.defaultCapacity * 2, BoundedCollectionPolicy.DEFAULT_POLICY, messages[18], messages[17]);
            } else {
                sqlByConnection = new ConcurrentStringMap<Object, String>(SnapshotService3.defaultCapacity * 2, BoundedCollectionPolicy.DEFAULT_POLICY, messages[18], messages[17]);
            }
            bindValuesByConnection = new ConcurrentStringMap<Object, Object[]>(SnapshotService3.defaultCapacity * 2, BoundedCollectionPolicy.DEFAULT_POLICY, messages[18], messages[15]);
            statsByConnection = new ConcurrentStringMap<Object, BatchedStatementInfo>(SnapshotService3.defaultCapacity * 2, BoundedCollectionPolicy.DEFAULT_POLICY, messages[18], messages[16]);
            // No periodic task in this mode, so shutdown has nothing to cancel.
            flushTask = null;
        }
    }

    public boolean isOverflowed() {
        return overflowed;
    }

    /**
     * Unlike flush, this removes every entry as well as resetting the overflow flag.
     */
    void clear() {
        sqlByConnection.clear();
        bindValuesByConnection.clear();
        statsByConnection.clear();
        overflowed = false;
    }

    private int getMaxSize() {
        return (scheduled ? TransactionMonitorService.getTransactionMonitor().getMaxCacheSize()
                : SnapshotService3.defaultCapacity);
    }

    int size() {
        // In scheduled mode the count comes from Cache.getSize on the bounded map rather than
        // Map.size.
        return scheduled ? ((Cache) sqlByConnection).getSize() : sqlByConnection.size();
    }

    void put(Object connection, String sql) {
        // The check uses the size before insertion and a strict greater-than. With a limit of 100,
        // a put at 100 entries succeeds and makes 101, and puts fail from then on until entries
        // are removed.
        if (size() > getMaxSize()) {
            handleOverflow();
            return;
        }
        sqlByConnection.put(connection, sql);
        if (logger.isTraceEnabled())
            logger.trace(messages[7] + sql + messages[3] + messages[6] + System.identityHashCode(connection) + messages[2]);
    }

    private void handleOverflow() {
        final boolean debug = DebugFlags.debugEnabled;

        overflowed = true;

        // Logging happens only inside this throttle. The overflow flag above is set regardless.
        if (throttle.getCount() < 5 && throttle.getRate() <= 5) {
            String prefix = scheduled ? messages[21] :
                    messages[22];
            TransactionContext2 context = TransactionMonitorService.getTransactionMonitor().getTransactionContext();
            // With a transaction context present, only the context message is logged unless debug
            // is on, in which case later messages may follow.
            if (context != null) {
                logger.info(prefix + messages[19] + context);
                if (!debug) return;
            }
            // Reached only when there is no context or debug is on. A non-null correlation setting
            // logs this message and stops unless debug is on.
            if (TransactionMonitorService.getTransactionMonitor().isTrackCorrelation() != null) {
                logger.info(prefix + messages[20] + context);
                if (!debug) return;
            }

            // Reached when debug is on, or when neither a context nor a correlation setting is
            // present.
            logger.info(prefix + messages[23]);
        }
    }

    void remove(Object connection) {
        // All three entries for the key are dropped. s is null when no SQL was stored.
        String s = sqlByConnection.remove(connection);
        if (logger.isTraceEnabled())
            logger.trace(messages[13] +
                    System.identityHashCode(connection) + messages[3] +
                    messages[14] + s + messages[12]);

        bindValuesByConnection.remove(connection);
        statsByConnection.remove(connection);
    }

    String get(Object connection) {
        String sql = sqlByConnection.get(connection);

        if (logger.isTraceEnabled())
            logger.trace(messages[11] + sql + messages[3]
                    + messages[10] + System.identityHashCode(connection) + messages[12]);

        return sql;
    }

    void setBindValue(Object connection, Integer index, Object value) {
        // Bind values are kept only for keys that already have SQL. The array is created on first
        // use, sized by the parameter count of that SQL.
        String sql = sqlByConnection.get(connection);
        if (sql != null) {
            Object[] bindValues = bindValuesByConnection.get(connection);
            if (null == bindValues) {
                bindValues = new Object[SqlStatementClassifier.countParameters(sql)];
                bindValuesByConnection.put(connection, bindValues);
            }
            // JDBC parameter indexes start at 1, so index 1 fills slot 0. Indexes outside
            // 1..length are ignored; for example, index 4 on SQL with 3 parameters stores nothing.
            int idx = index.intValue() - 1;
            if (idx >= 0 && idx < bindValues.length) {
                bindValues[idx] = value;

                if (logger.isTraceEnabled())
                    logger.trace(messages[9] + System.identityHashCode(connection) + messages[3] +
                            messages[8] + StringUtils.describeArguments(bindValues) + messages[2]);
            }
        }
    }

    Object[] getBindValues(Object connection) {
        return bindValuesByConnection.get(connection);
    }

    /**
     * Creates stats on first use with the given add flag, and with debug off returns that new
     * entry without the limit check. An existing entry whose batch size, execution count or bind
     * count exceeds SnapshotService3.maxTrackedValue is reset and null is returned, so the caller
     * skips recording.
     */
    private BatchedStatementInfo getStats(Object connection, boolean add) {
        BatchedStatementInfo stats = statsByConnection.get(connection);
        if (stats == null) {
            stats = new BatchedStatementInfo(add);
            statsByConnection.put(connection, stats);
            if (!DebugFlags.debugEnabled) return stats;
        }

        if (stats.getBatchSize() > SnapshotService3.maxTrackedValue ||
                stats.getExecutionCount() > SnapshotService3.maxTrackedValue ||
                stats.getBindCount() > SnapshotService3.maxTrackedValue) {
            stats.reset();
            return null;
        }

        return stats;
    }

    void recordStatement(Object connection, String sql) {
        BatchedStatementInfo stats = getStats(connection, true);

        if (stats == null) return;

        // With DbCamConfigListener disabled, the SQL is parameterized and pending stats are
        // flushed before the statement is added.
        if (!DbCamConfigListener.isEnabled()) {
            sql = new SqlParameterizer(sql).toParameterizedSql();
            stats.flush();
        }
        stats.addStatement(sql);

        if (logger.isTraceEnabled())
            logger.trace(messages[1] + sql + messages[3] +
                    messages[0] + System.identityHashCode(connection) + messages[2]);
    }

    void recordExecution(Object connection) {
        final boolean debug = DebugFlags.debugEnabled;

        // Executions are recorded only for keys whose SQL was stored by put.
        String sql = sqlByConnection.get(connection);
        if (sql == null) return;

        BatchedStatementInfo stats = getStats(connection, false);
        if (stats == null) return;

        Object[] bindValues = bindValuesByConnection.get(connection);
        // With debug off, every slot is copied into a fresh array and then cleared, so the batch
        // keeps this execution's values while the next execution starts from empty binds.
        if (null != bindValues) {
            Object[] binds = new Object[bindValues.length];
            for (int i = 0; i < bindValues.length; i++) {
                binds[i] = bindValues[i];
                bindValues[i] = null;

                if (debug) break;
            }

            stats.addBatch(sql, binds);

            if (debug)
                stats.addStatement(sql);
        } else {
            // With no bind values, the SQL is counted as a plain statement instead of a batch
            // entry.
            stats.addStatement(sql);
        }

        if (logger.isTraceEnabled())
            logger.trace(messages[1] + sql + messages[5] +
                    StringUtils.describeArguments(bindValues) + messages[3] + messages[4] + System.identityHashCode(connection) + messages[2]);
    }

    /**
     * Plain lookup: unlike getStats, this never creates or resets an entry.
     */
    BatchedStatementInfo findStats(Object connection) {
        BatchedStatementInfo stats = statsByConnection.get(connection);

        if (logger.isTraceEnabled())
            logger.trace(messages[24] + stats + messages[3] +
                    messages[10] + System.identityHashCode(connection) + "".intern());

        return stats;
    }

    /**
     * The SQL entry is kept, so later setBindValue and recordExecution calls on the key still work
     * and start with fresh stats.
     */
    void forget(Object connection) {
        statsByConnection.remove(connection);
        removeBindValues(connection);
    }

    /**
     * Clears the overflow flag without removing entries. put checks the size, not this flag, so it
     * keeps rejecting while the size stays over the limit.
     */
    void flush() {
        overflowed = false;
        for (BatchedStatementInfo stats : statsByConnection.values()) {
            stats.flush();
        }
    }

    void removeBindValues(Object connection) {
        bindValuesByConnection.remove(connection);
    }

    /**
     * Empties all three maps, then cancels the periodic flush, which exists only in scheduled
     * mode.
     */
    void shutdown() {
        clear();
        if (flushTask != null) {
            flushTask.cancel(false);
        }
    }

    /**
     * Called only from the scheduled constructor path. It passes the three map fields to a
     * CacheSweeper registered with the transaction monitor.
     */
    private void registerFlusher() {
        TransactionMonitorService.getTransactionMonitor().registerCacheSweeper(new CacheSweeper(sqlByConnection, statsByConnection, bindValuesByConnection));
    }

    /**
     * These static accessors return the internal map fields themselves, so changes made through
     * them act on this cache.
     */
    static Map getSqlMap(JdbcStatementCache cache) {
        return cache.sqlByConnection;
    }

    static Map getBindValuesMap(JdbcStatementCache cache) {
        return cache.bindValuesByConnection;
    }

    static Map getStatsMap(JdbcStatementCache cache) {
        return cache.statsByConnection;
    }

    // First step of decoding the obfuscated string constants
    private static char[] decodeChars(String str) {
        // The extra XOR is applied only when the input is a single character. Longer input is
        // passed through as its char array.
        char[] ret = str.toCharArray();
        if (ret.length == 1) {
            ret[0] ^= 41;
        }
        return ret;
    }

    // Second step: XOR with a repeating five-value key
    private static String decodeString(char[] encoded) {
        char[] rets = encoded;
        for (int i = 0; i < rets.length; i++) {
            switch (i % 5) {
                case 0:
                    rets[i] ^= 45;
                    break;
                case 1:
                    rets[i] ^= 124;
                    break;
                case 2:
                    rets[i] ^= 111;
                    break;
                case 3:
                    rets[i] ^= 35;
                    break;
                default:
                    rets[i] ^= 41;
            }
        }
        // Interning makes each decoded message share one instance with any equal string.
        return new String(rets).intern();
    }
}
