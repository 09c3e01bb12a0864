/*
 * Tracks which classes are currently marked as loading. It refuses a new load with
 * CircularLoadException when the total has reached maxLoading, or, when a positive per-prefix
 * threshold is set, when the class's package prefix already has that many loading classes.
 * markLoading adds a class to the shared synchronized set and raises its prefix counter. beginLoad
 * checks the limits and, on refusal, calls endLoad to drop the class and lower its counter. Each
 * thread remembers its last attempt, so a repeat request for the same class within 30 seconds
 * reuses the earlier outcome without checking again.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.BatchCounter;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Limits how many classes may be marked as loading at once, overall and per
 * package prefix.
 */
public class LoadGuard implements JdbcConfigHolder {

    /**
     * The class logger.
     */
    private static final Logger logger;

    /**
     * This configuration key controls the granularity of the package filtering.
     */
    private static final String configKey;

    /**
     * Window in milliseconds during which a thread's repeated beginLoad for the same class reuses
     * its last outcome: a call at 10000 ms after one at 0 reuses it, and a call at 40001 ms checks
     * again.
     */
    private static final long timeoutMillis = 30000L;
    private static final int defaultDepth;
    private int maxLoading;
    private int cacheThreshold;
    private int packageDepth;
    /**
     * Per-prefix counters; this stays null while no positive threshold has been set, and then the
     * prefix check is skipped.
     */
    private CacheMap<String, BatchCounter> counters;
    /**
     * Kept per thread, so one thread's cached outcome never short-circuits another thread's
     * request.
     */
    private ThreadLocal<LoadAttempt> lastAttempt = new ThreadLocal<LoadAttempt>();

    /**
     * Holds the names of the classes currently marked as loading.
     */
    private final Set<String> loadingClasses;

    public LoadGuard(int maxLoading, int cacheThreshold) {
        this(maxLoading, cacheThreshold, defaultDepth);
    }

    /**
     * @param maxLoading maximum number of classes that the guard allows to be
     *        marked as loading at once.
     * @param cacheThreshold maximum number of loading classes per package
     *        prefix; a value of 0 or less disables this check.
     * @param packageDepth the number of package levels that form a prefix.
     */
    public LoadGuard(int maxLoading, int cacheThreshold, int packageDepth) {
        this.maxLoading = maxLoading;
        this.cacheThreshold = cacheThreshold;
        this.packageDepth = packageDepth;

        // Counters exist only for a positive threshold; setCacheThreshold creates them later if a
        // positive value arrives.
        if (cacheThreshold > 0)
            this.counters =
                    new CacheMap<String, BatchCounter>();
        this.loadingClasses =
                Collections.synchronizedSet(new HashSet<String>());
    }

    public void beginLoad(String className,
                          ClassLoader cl,
                          InterceptorBinding ib) throws CircularLoadException {
        LoadAttempt attempt = this.lastAttempt.get();
        long now = System.currentTimeMillis();
        CircularLoadException cle = null;
        String reason = null;

        // a request for the same class shortly before reuses its outcome.
        if (attempt != null && attempt.className.equals(className) &&
            ((now - attempt.timestamp) <= timeoutMillis)) {
            // Within the window, a cached refusal is thrown again, and a cached success falls
            // through to the success trace without touching any counts. The name is compared
            // exactly as passed, slashes included.
            cle = attempt.exception;
            if (cle != null) {
                if (logger.isTraceEnabled())
                    logger.trace(String.format(strings[2], className, this,
                                               cle));
                throw cle;
            }
        } else {
            // Internal names use '/', so java/util/Map becomes java.util.Map, the same form that
            // markLoading stores.
            String dottedName = className.replace('/', '.');
            // A class that is already marked as loading passes without any limit check.
            if (!this.loadingClasses.contains(dottedName)) {
                // With maxLoading 2 and two classes already marked, a third distinct class is
                // refused in the else branch.
                if (this.loadingClasses.size() < this.maxLoading) {
                    // check the count of loading classes in the same package prefix.
                    if (this.counters != null) {
                        String packagePrefix = this.packagePrefix(dottedName);
                        BatchCounter c = this.counters.get(packagePrefix);
                        // A missing counter means no class of that prefix has been counted, so the
                        // class passes. With a threshold of 3, a counter at 3 refuses it.
                        if (c != null && c.getCount() >= cacheThreshold) {
                            reason =
                                    String.format(strings[1], className,
                                                  ib.getInterceptorClass().getName(),
                                                  this.cacheThreshold,
                                                  packagePrefix);
                            if (logger.isTraceEnabled())
                                logger.trace(reason);
                        }
                    }
                } else {
                    reason =
                            String.format(strings[0], className,
                                          ib.getInterceptorClass().getName(), this.maxLoading);
                    if (logger.isTraceEnabled())
                        logger.trace(reason);
                }
            }
            if (reason != null)
                cle = new CircularLoadException(reason);
            // One LoadAttempt object per thread is reused and overwritten, so only that thread's
            // newest attempt is remembered.
            if (attempt == null) {
                attempt = new LoadAttempt(className, cle, now);
                this.lastAttempt.set(attempt);
            } else {
                attempt.className = className;
                attempt.exception = cle;
                attempt.timestamp = now;
            }

            // On refusal, the class is dropped from the loading set and its prefix counter is
            // lowered, if it was marked.
            if (cle != null) {
                this.endLoad(dottedName);
            }
        }
        if (cle != null) {
            throw cle;
        }
        if (logger.isTraceEnabled())
            logger.trace(String.format(strings[3], className, this));
    }

    private void endLoad(String className) {
        // The counter is lowered only when the name was actually removed, so repeated calls cannot
        // take away more than markLoading added.
        if (this.loadingClasses.remove(className)) {
            if (this.counters != null) {
                String packagePrefix = this.packagePrefix(className);
                BatchCounter counter = this.counters.get(packagePrefix);
                if (counter != null)
                    counter.decrement();
            }
        }
    }

    /**
     * Takes the first packageDepth dot-separated elements. With depth 2, com.example.app.Foo gives
     * com.example. A name with fewer elements is returned whole, so depth 3 on a.B gives a.B. A
     * depth of 0 or less gives an empty prefix, which puts every class under one counter.
     */
    private String packagePrefix(String className) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i++ < this.packageDepth &&
                        className.length() > 0;) {
            // add the separator if not the first pass
            if (sb.length() > 0)
                sb.append('.');
            // take the next package element
            int subIndex = className.indexOf('.');
            if (subIndex < 0) {
                sb.append(className);
                break;
            }
            sb.append(className.substring(0, subIndex));
            className = className.substring(subIndex + 1);
        }
        return sb.toString();
    }

    /**
     * Takes effect on the next beginLoad; classes that are already marked stay marked even if they
     * exceed the new limit.
     */
    public void setMaxLoading(int maxLoading) {
        this.maxLoading = maxLoading;
    }

    /**
     * Counters are created the first time a positive threshold is set and are then kept. Classes
     * marked while counters was null were never counted, so removing them later lowers nothing.
     */
    public synchronized void setCacheThreshold(int cacheThreshold) {
        if (cacheThreshold > 0 && this.counters == null)
            this.counters = new CacheMap<String, BatchCounter>();
        this.cacheThreshold = cacheThreshold;
    }

    /**
     * setLoadTime, setMinLatencyMs and setMaxSize all forward to setMaxLoading; setCodeGenMode,
     * setMaxLatencyMs and setBatchSize forward to setCacheThreshold.
     */
    public void setLoadTime(int maxLoading) {
        setMaxLoading(maxLoading);
    }

    public void setCodeGenMode(int cacheThreshold) {
        setCacheThreshold(cacheThreshold);
    }

    public void setMinLatencyMs(int maxLoading) {
        setMaxLoading(maxLoading);
    }

    public void setMaxLatencyMs(int cacheThreshold) {
        setCacheThreshold(cacheThreshold);
    }

    public void setMaxSize(int maxLoading) {
        setMaxLoading(maxLoading);
    }

    public void setBatchSize(int cacheThreshold) {
        setCacheThreshold(cacheThreshold);
    }

    /**
     * Runs once, from the static initializer; what an unset or non-numeric value turns into is
     * decided by StringUtils.getInt.
     */
    private static int computeDefaultDepth() {
        String config = PropertyUtil.getProperty(configKey, "");
        return StringUtils.getInt(config);
    }

    /**
     * Enforces no limit, unlike beginLoad. A name that is already present is ignored, so one mark
     * raises its prefix counter at most once.
     */
    public void markLoading(String className,
                                                     ClassLoader cl,
                                                     InterceptorBinding ib) {
        className = className.replace('/', '.');
        if (this.loadingClasses.contains(className))
            return;
        this.loadingClasses.add(className);
        if (this.counters != null) {
            String packagePrefix = this.packagePrefix(className);
            BatchCounter counter = this.counters.get(packagePrefix);
            // putIfAbsent returns a counter stored first by another thread, if there is one, so
            // racing threads end up incrementing the same counter.
            if (counter == null) {
                BatchCounter c = new BatchCounter(0);
                counter = this.counters.putIfAbsent(packagePrefix, c);
                if (counter == null)
                    counter = c;
            }
            counter.increment();
        }
    }

    private static final String[] strings;

    /**
     * A one-character literal is XOR-ed with 18 before decode; longer literals pass through
     * unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 18;
        return chars;
    }

    /**
     * Changes the given array in place, XOR-ing each character with a mask that cycles through
     * five values by position, and returns the interned result.
     */
    private static String decode(char[] buffer) {
        int length = buffer.length;
        for (int index = 0; (length = length) > index; index++) {
            char c = buffer[index];
            int mask;
            switch (index % 5) {
                case 0: mask = 15; break;
                case 1: mask = 97; break;
                case 2: mask = 49; break;
                case 3: mask = 24; break;
                default: mask = 18; break;
            }
            buffer[index] = (char) (c ^ mask);
        }
        return new String(buffer).intern();
    }

    static {
        // Order matters: configKey must be set before computeDefaultDepth reads it, and the logger
        // must exist before any instance traces.
        String[] decoded = new String[4];
        configKey = decode(toChars(""));
        decoded[0] = decode(toChars(""));
        decoded[1] = decode(toChars(""));
        decoded[2] = decode(toChars(""));
        decoded[3] = decode(toChars(""));
        strings = decoded;
        logger = Logger.getLogger(decode(toChars("")));
        defaultDepth = computeDefaultDepth();
    }

}
