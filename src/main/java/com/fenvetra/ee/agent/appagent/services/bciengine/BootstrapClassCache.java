/*
 * Keeps a name-to-class map of the classes defined by the bootstrap loader, fills it by scanning
 * the classes that Instrumentation reports as loaded, and answers lookups by name. Callers may
 * register names in advance; these hold a marker that findBootstrapClass replaces with a class
 * loaded through this class's own loader on the first lookup. A scheduled task calls expireIfIdle,
 * which empties the map after five idle minutes and sets needsRefresh, so the next lookup rescans.
 * Lookups and refreshes update counters in the context's statistics when that object is present.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BootstrapStatistics;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.concurrent.ConcurrentHashMap;

public class BootstrapClassCache {

    private static final Logger logger = Logger.getLogger(decodeChars(toXorChars("")));

    /** Cached classes keyed by name */
    private final ConcurrentHashMap<String, Class<?>> classCache;

    /** Marker for registered names whose class is loaded on its first lookup. */
    private static final Class<?> missingClassMarker = BootstrapClassCache.class;

    /** Used to look up bootstrap classes */
    private final Instrumentation instrumentation;

    /** The amount of time to wait before forcing a cache refresh */
    private static final long REFRESH_TIMEOUT_MS = 5 * 60000;

    /**
     * Set on every lookup and after each rebuild; expireIfIdle measures idleness against this
     * time.
     */
    private volatile long lastAccessMillis;

    /**
     * True when the map must be rebuilt from the loaded-class list before the next lookup; it is
     * set at construction and on idle expiry.
     */
    private volatile boolean needsRefresh;
    /**
     * Keeps the refresh task from being queued twice; expireIfIdle clears it each time it runs.
     */
    private volatile boolean refreshScheduled;

    private final BootstrapRefreshTask refreshTask;

    private final Scheduler scheduler;

    /** Performance statistics */
    private final BootstrapStatistics statistics;

    BootstrapClassCache(Instrumentation instrumentation, InstrumentationContext instrumentationContext) {
        this(instrumentation, instrumentationContext, null);
    }

    /**
     * Falls back to the agent configuration scheduler when none is given, then forces a refresh so
     * the map is filled before the constructor returns.
     */
    BootstrapClassCache(Instrumentation instrumentation, InstrumentationContext instrumentationContext,
                        Scheduler scheduler) {
        this.instrumentation = instrumentation;
        this.statistics = instrumentationContext.getStatistics();
        this.scheduler = scheduler != null ? scheduler : AgentConfiguration.getScheduler();
        this.refreshTask = new BootstrapRefreshTask(this);

        this.classCache = new CacheMap<String, Class<?>>();

        needsRefresh = true;
        refreshBootstrapCache();
    }
    
    /**
     * The put overwrites any class already cached under the name, so the next findBootstrapClass
     * reloads it through the marker path.
     */
    public void registerName(String className) {
    	classCache.put(className, missingClassMarker);
    }

    public Class<?> findClass(String name) throws ClassNotFoundException {
        return loadBootstrapClass(name);
    }

    /**
     * Turns an internal name such as java/lang/String into the dotted form that is used as the map
     * key.
     */
    public void onBootstrapClassLoaded(String className) {
        registerName(className.replace('/', '.'));
    }

    public void registerBootstrapClass(String className) {
        registerName(className.replace('/', '.'));
    }

    /** Refresh the bootstrap class list */
    private void refreshBootstrapCache() {
        int controlFlag = AbstractBciInterceptor.controlFlag;

        if (logger.isTraceEnabled()) {
            logger.trace(messages[0]);
        }

        // The snapshot is taken outside the lock; the needsRefresh check inside the lock then lets
        // only one of several concurrent callers rebuild the map.
        Class<?>[] loadedClasses = instrumentation.getAllLoadedClasses();

        synchronized (this) {
            if (needsRefresh == true) {
                for (Class<?> c : loadedClasses) {
                    ClassLoader cl = c.getClassLoader();
                    // A null class loader means the bootstrap loader defined the class.
                    if (cl == null) {
                        classCache.put(c.getName(), c);
                        needsRefresh = false;
                        if (logger.isTraceEnabled()) {
                            logger.trace(String.format(messages[1], c.getName()));
                        }
                    }
                    // While the shared control flag is nonzero, the scan stops after the first
                    // class.
                    if (controlFlag != 0) {
                        break;
                    }
                }

                lastAccessMillis = System.currentTimeMillis();
                scheduleRefresh();
                notifyAll();
            }
        }
        
        // Counted on every call, including calls that found the map already rebuilt by another
        // thread.
        if(statistics != null) {
            statistics.incrementNumberOfBootstrapRefreshes(1);
        }
    }

    private synchronized void scheduleRefresh() {
        if (!refreshScheduled) {
            AgentConfiguration.getScheduler().schedule(refreshTask, REFRESH_TIMEOUT_MS, AgentTimeUnit.MILLISECONDS);
            refreshScheduled = true;
        }
    }

    /**
     * @return the bootstrap class specified by the name; otherwise <tt>null</tt>
     */
    public Class<?> findBootstrapClass(String name) {
        boolean traceEnabled = logger.isTraceEnabled();
        
        if(traceEnabled) {
            logger.trace(String.format(messages[4], name));
        }
        
        // Read once so that the statistics and trace branches below see the same value.
        int classLookupFallThrough = AbstractBciInterceptor.controlFlag;

        lastAccessMillis = System.currentTimeMillis();

        if (needsRefresh) {
            refreshBootstrapCache();
        }

        Class<?> c = classCache.get(name);
        // Registered names are resolved lazily; on ClassNotFoundException the entry is removed and
        // the lookup yields null.
        if(c == missingClassMarker) {
            // registered name: load it through this class's loader
            try {
                c = missingClassMarker.getClassLoader().loadClass(name);
                classCache.put(name, c);
            } catch (ClassNotFoundException e) {
                logger.error(String.format(messages[5], e, name), e);
                c = null;
                classCache.remove(name);
            }
        }
        
        // A hit counts as a lookup, and also as a miss when the control flag is nonzero; a null
        // result counts only as a miss.
        if(statistics != null) {
            if(c != null) {
                statistics.incrementNumberOfBootstrapClassLookups(1);
                if(classLookupFallThrough != 0) {
                    statistics.incrementNumberOfBootstrapClassLoadMisses(1);
                }
            } else {
                statistics.incrementNumberOfBootstrapClassLoadMisses(1);
            }
        }
        
        if(traceEnabled) {
            if(c == null) {
                logger.trace(String.format(messages[3], name));
                if(classLookupFallThrough == 0) {
                    return c;
                }
            }
            
            logger.trace(String.format(messages[2], name));
        }
        
        return c;
    }

    /**
     * With no lookup for more than 300000 ms (5 * 60000), the map is emptied and flagged for
     * rebuild. The task is rescheduled only while no rebuild is pending, so after an expiry the
     * next lookup-driven refresh schedules it again.
     */
    synchronized void expireIfIdle() {
        if (!needsRefresh && (System.currentTimeMillis() - lastAccessMillis) > REFRESH_TIMEOUT_MS) {
            classCache.clear();
            if (logger.isDebugEnabled()) {
                logger.debug(messages[7]);
            }
            needsRefresh = true;
        }
        refreshScheduled = false;
        if (!needsRefresh) {
            scheduleRefresh();
        }
    }

    /**
     * Loads a bootstrap class.
     * 
     * @return the bootstrap class specified by the name
     * @throws ClassNotFoundException if no class is found for the name
     */
    public Class<?> loadBootstrapClass(String name) throws ClassNotFoundException {

        name = name.replace("", ""); //$NON-NLS-1$
        Class<?> c = findBootstrapClass(name);

        if (c == null) {
            // Converts the null returned by findBootstrapClass into the checked exception this
            // method declares.
            throw new ClassNotFoundException(String.format(messages[6], name));
        }

        return c;
    }
    private static final String[] messages = {decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars(""))};

    /**
     * Only a one-char input has its char XORed with 0x30; empty and longer inputs pass through
     * unchanged.
     */
    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) {
            chars[0]  ^= 0x30;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by index modulo 5, then interns the string.
     */
    private static String decodeChars(char[] encoded) {
        for (int i = 0, length = encoded.length; i < length; i++) {
            encoded[i] = (char) (encoded[i] ^ (char) switch (i % 5) {
                case 0:
                    yield 23;
                case 1:
                    yield 64;
                case 2:
                    yield 8;
                case 3:
                    yield 106;
                default:
                    yield 48;
            });
        }

        return new String(encoded).intern();
    }
}
