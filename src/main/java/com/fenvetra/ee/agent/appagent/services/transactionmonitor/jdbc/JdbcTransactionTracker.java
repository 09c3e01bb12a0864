package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * This class stores the state of inflight statements. It is attached to
 * individual Threads.
 */
public class JdbcTransactionTracker extends AbstractJdbcTracker {

    private static final String [] strings =
            {
                strings(chars("")),
                strings(chars("")),
                strings(chars(""))
            };

    private static final Logger logger2 = Logger.getLogger(strings(chars("")));

    /**
     * Number of times to log a missing transaction information. After this, it
     * stops logging.
     */
    public static final int COUNTER_THRESHOLD = 5;

    private final CounterState counterState = new CounterState();

    public JdbcTransactionTracker(ThreadLocalStore<JdbcStatementCache> threadStore) {
        super(threadStore);
    }

    public void put(Object key, String sql, boolean track) {
        if (track) {
            getThreadState().put(key, sql);
        }
    }

    public void remove(Object key, boolean track) {
        if (track) {
            getThreadState().remove(key);
        }
    }

    public String lookupSql(Object key) {
        String sql = getThreadState().get(key);
        if (sql == null) {
            logMissingTransaction(key);
        }
        return sql;
    }

    public void setBindValue(Object statement, Integer parameterIndex, Object bindValue) {
        getThreadState().setBindValue(statement, parameterIndex, bindValue);
    }

    public void removeBindValues(Object statement) {
        getThreadState().removeBindValues(statement);
    }

    public Object [] getBindValues(Object statement) {
        return getThreadState().getBindValues(statement);
    }

    public void recordStatement(Object statement, String sql) {
        getThreadState().recordStatement(statement, sql);
    }

    public void recordExecution(Object statement) {
        getThreadState().recordExecution(statement);
    }

    public void forget(Object statement) {
        getThreadState().forget(statement);
    }

    public BatchedStatementInfo findBatchInfo(Object statement) {
        BatchedStatementInfo stats = getThreadState().findStats(statement);
        if (stats == null) {
            logMissingTransaction(statement);
        }
        return stats;
    }

    public void clear() {
        removeThreadState();
    }

    public void attach(Thread thread) {
        attachThread(thread);
    }

    public void flush() {
        flushThreadState();
    }

    /**
     * Build a new tracker over this tracker's thread store.
     */
    public JdbcTracker createTracker() {
        return new com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.CommandFileProcessor(threadStore);
    }

    public boolean isEnabled() {
        return false;
    }

    /**
     * Registers the debug flags listener.
     */
    public void init() {
        DebugFlags.register(new DebugFlagsListener());
    }

    /**
     * Logs a warning when no state is found for a statement, unless the
     * thread state is overflowed or the counters have passed the threshold.
     *
     * @param statement
     */
    private void logMissingTransaction(Object statement) {
        if (getThreadState().isOverflowed()
                || this.counterState.incrementAndGet() > COUNTER_THRESHOLD
                || this.counterState.get() > COUNTER_THRESHOLD) {
            return;
        }
        logger2.warn(strings [1] + (getThreadState()).size() +
    strings [0] +
    strings [2]+statement + "");
    }

  private static char [] chars(String str) {
    char [] ret = str.toCharArray();
    int l = ret.length;
    if (l == 1) {
        ret[0] = (char) (ret[0] ^ 0x35);
        return ret;
    }
    return ret;
  }

  private static String strings(char [] cha) {
      int chlen = cha.length;
      for (int i = 0; (i < chlen); i++) {
        cha[i] ^= ((1 * i) % 5 == 0 ? '\u000f' : 
          (i % 5 == 1 ? '1' : 
            (i % 5 == 2 ? '>' : 
              (i % 5 == 3 ? 'q' : 
                '5'))));
      }
      return new String(cha).intern();
    }

}
