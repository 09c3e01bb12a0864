/*
 * Gives JDBC trackers a per-thread JdbcStatementCache held in a ThreadLocalStore that the subclass
 * passes to the constructor. getThreadState creates the cache the first time a thread asks for it.
 * flushThreadState flushes that cache, removeThreadState discards it, and attachThread hands the
 * store to another thread through ThreadLocalStoreHelper. The remove, attach and flush steps each
 * catch any Exception and log it, so failures never reach the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.agent.util.ThreadLocalStoreHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractJdbcTracker implements JdbcTracker {
    private static final Logger logger;
    protected final ThreadLocalStore<JdbcStatementCache> threadStore;
	/**
	 * Log message prefixes, indexed as used below: 0 for attach failures, 1 for flush failures and
	 * 2 for remove failures.
	 */
	private static final String[] strings = {xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};
	

	static {
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

    public AbstractJdbcTracker(ThreadLocalStore<JdbcStatementCache> threadStore) {
        this.threadStore = threadStore;
    }

    protected JdbcStatementCache getThreadState() {
        // check whether this thread already has a state object
        JdbcStatementCache threadState;
        threadState = this.threadStore.get();
        // A thread's first call builds a cache with false and stores it, so later calls on the
        // same thread get that same instance back.
        if (threadState == null) {
            // create a new state object for this thread
            threadState = new JdbcStatementCache(false);
            this.threadStore.set(threadState);
        }
        return threadState;
    }

    protected void removeThreadState() {
        try {
            this.threadStore.remove();
        }
        catch (Exception e) {
            logger.warn(AbstractJdbcTracker.strings[2], e);
        }
    }

    protected void attachThread(Thread destThread) {
        try {
            ThreadLocalStoreHelper.attachToThread(destThread, this.logger, this.threadStore);
        }
        catch (Exception e) {
            logger.error(AbstractJdbcTracker.strings[0] + destThread + "", e);
        }
    }

    protected void flushThreadState() {
        try {
            // getThreadState runs first, so flushing on a thread that has no cache yet creates one
            // and then flushes it.
            this.getThreadState().flush();
        }
        catch (Exception e) {
            logger.error(AbstractJdbcTracker.strings[1] + Thread.currentThread() + "", e);
        }
    }

    public ThreadLocalStore<JdbcStatementCache> getThreadStore() {
        return this.threadStore;
    }
    
    // first step of decoding: a single-character string is pre-masked
    private static char[] toXorChars(String value) {
        // Only a one-character input has its character XORed with 'm' here; empty or longer input
        // passes through unchanged.
        char[] source = value.toCharArray();
        if (source.length == 1) {
            int n = 0;
            source[n] = (char)(source[n] ^ 'm');
        }
        return source;
    }

    // second step of decoding: XOR each character with a rotating five-value key
    private static String xorDecode(char[] encoded) {
        char[] result = encoded;
        int length = result.length;
        int i = 0;
        while (i < length) {
            int xorKey = i % 5;
            // The key follows position mod 5 through 72, 115, 97, 90 and 'm'; for example index 6
            // gives 6 % 5 = 1, so that character is XORed with 115. The array is changed in place.
            result[i] = (char) (result[i] ^ (xorKey == 0 ? 72 : (xorKey == 1 ? 115 : (xorKey == 2 ? 97 : (xorKey == 3 ? 90 : 'm')))));
            ++i;
        }
        return new String(result).intern();
    }
}
