/*
 * Finds already-loaded JVM classes whose methods or constructors match active interceptor rules
 * and binds per-class rules to them. start and setEnabled schedule a periodic task. rescan and
 * scan call scheduleScan, which snapshots the loaded classes and the buffered class names into a
 * BciTaskRunner that the scheduler runs repeatedly. Each run calls processScanBatch, which works
 * through the snapshot within a time budget, resumes at state.count, and then applies matched
 * bindings through the inherited rule-sync methods. onClassLoaded buffers new names, and
 * cancelPendingScan turns the next scan into a full one. Service property changes tune the budget
 * and delay, switch scanning on or off, or force an immediate full scan.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStartListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractRuleSync;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistry2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallbackInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CircularLoadException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassCandidate;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorState;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JvmMetricsCollector;
import com.fenvetra.ee.agent.appagent.services.jmxservice.ServiceController;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Scans loaded classes and instruments those matching TM rules.
 */
public class TransactionClassScanner extends AbstractRuleSync implements ServicePropertyListener, AgentStartListener {

    /**
     * Created last in the static initializer, after the message table, and handed to the
     * superclass by the constructor.
     */
    private static final Logger logger;

    /**
     * Both intervals are passed to schedulePeriodicScan by start and by setEnabled, and the
     * scheduler receives them in milliseconds.
     */
    private static final int SHORT_INTERVAL_MS = 5 * 60 * 1000;      // 5 min initial delay
    private static final int LONG_INTERVAL_MS = 15 * 60 * 1000;      // 15 min period
    /**
     * Key under which the event sink records every class that receives a new non-deferred binding.
     */
    private static final String CLASS_EVENT_KEY;
    /**
     * Checked at every 50th class index in processScanBatch. With 100, a batch that has run 120 ms
     * when it reaches index 150 returns there and resumes at 150 on the next tick.
     * servicePropertyChanged replaces it, passing the current value as the StringUtils.getInt
     * fallback.
     */
    private volatile int scanBudgetMs = 100;                       // max ms per tick (set by service property)
    /**
     * Period at which the BciTaskRunner is rescheduled after its first run, which starts with zero
     * delay.
     */
    private volatile int scanDelaySeconds = 5;                     // interval between batch runs (set by service property)
    /**
     * isClassLoaderEligible matches these loader type names either exactly or through
     * ReflectionHelper.inheritsFromNamed on the loader's class hierarchy.
     */
    private static final String ENHANCED_CLASSLOADER_NAME;
    private static final String DELEGATING_CLASSLOADER_NAME;
    /**
     * Read and written only inside the synchronized scheduleScan. It forces the first scan to be
     * full and to discard any names buffered before it.
     */
    private boolean firstRun = true;                               // first tick after startup does full scan

    /**
     * Supplies the getAllLoadedClasses snapshot that each batch scan walks.
     */
    private final Instrumentation instrumentation;
    /**
     * The same object the superclass receives. It provides the rule registry, class metadata and
     * the enabled flag checked before bindings are applied.
     */
    private final InstrumentationContext engine2;
    // Classes whose matching threw — never re-evaluated
    private final Set<String> failedClassNames = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Scanning switch. When it is false, scheduleScan returns early and onClassLoaded stops
     * buffering names.
     */
    private final AtomicBoolean enabled2 = new AtomicBoolean(true);

    /**
     * Starts as null, so the first scanning-property value that is not one of the two keywords
     * always triggers a forced full scan.
     */
    private String lastPropertyValue;

    /**
     * Repeating task created by schedulePeriodicScan. setEnabled(false) sets it back to null.
     */
    private ScheduledTask periodicScanTask;

    // Batch scan in progress: runBatch() processes up to scanBudgetMs per run,
    // and the task is cancelled once all loaded classes have been processed.
    private ScheduledTask pendingScanTask;
    /**
     * Set by cancelPendingScan and consumed with getAndSet in scheduleScan, so each request
     * produces at most one full scan. While it is set, onClassLoaded ignores new classes.
     */
    private final AtomicBoolean fullRescanRequested = new AtomicBoolean(false);
    /**
     * Dotted class names mapped to unused empty strings. scheduleScan swaps in a fresh map, so
     * names that arrive during a scan go to the next one.
     */
    private final AtomicReference<Map<String, String>> pendingClassNames =
            new AtomicReference<Map<String, String>>(new ConcurrentHashMap<String, String>());

    /**
     * True after start() is called; rescan() does nothing before that.
     */
    private volatile boolean started = false;

    /**
     * Receives class names under a binding tag, a deferred entry key or CLASS_EVENT_KEY.
     * shouldSkipRule queries it for tags.
     */
    private final TransactionMonitorXmlStore eventSink;
    /**
     * Lazily found loaded-class counter. jmxLookupDone prevents repeated lookups, and lastJmxCount
     * holds the previous reading used for the delta.
     */
    private JvmMetricsCollector jmxCounter;
    private boolean jmxLookupDone;
    private int lastJmxCount;

    /**
     * Maps each source binding to the class names it produced and the bindings made for each
     * class. Class names under active sources are skipped on later scans. Sources that are no
     * longer active have their bindings removed from the registry. The map is not synchronized and
     * is written from processScanBatch.
     */
    Map<InterceptorBinding, Map<String, Set<InterceptorBinding>>> classRuleMap = new HashMap<InterceptorBinding, Map<String, Set<InterceptorBinding>>>();

    /**
     * Log-message and property-name table, read by index 0 to 36 throughout the class.
     */
    private static final String[] messages;

    static {
        // Each constant is the result of decode applied to the char array from toChars. The array
        // fills message slots 0 to 36 before being published as messages.
        String[] strings = new String[37];
        ENHANCED_CLASSLOADER_NAME = decode(toChars(""));
        CLASS_EVENT_KEY = decode(toChars(""));
        DELEGATING_CLASSLOADER_NAME = decode(toChars(""));
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        strings[7] = decode(toChars(""));
        strings[8] = decode(toChars(""));
        strings[9] = decode(toChars(""));
        strings[10] = decode(toChars(""));
        strings[11] = decode(toChars(""));
        strings[12] = decode(toChars(""));
        strings[13] = decode(toChars(""));
        strings[14] = decode(toChars(""));
        strings[15] = decode(toChars(""));
        strings[16] = decode(toChars(""));
        strings[17] = decode(toChars(""));
        strings[18] = decode(toChars(""));
        strings[19] = decode(toChars(""));
        strings[20] = decode(toChars(""));
        strings[21] = decode(toChars(""));
        strings[22] = decode(toChars(""));
        strings[23] = decode(toChars(""));
        strings[24] = decode(toChars(""));
        strings[25] = decode(toChars(""));
        strings[26] = decode(toChars(""));
        strings[27] = decode(toChars(""));
        strings[28] = decode(toChars(""));
        strings[29] = decode(toChars(""));
        strings[30] = decode(toChars(""));
        strings[31] = decode(toChars(""));
        strings[32] = decode(toChars(""));
        strings[33] = decode(toChars(""));
        strings[34] = decode(toChars(""));
        strings[35] = decode(toChars(""));
        strings[36] = decode(toChars(""));
        messages = strings;
        logger = Logger.getLogger(decode(toChars("")));
    }

    public TransactionClassScanner(Instrumentation instrumentation,
                                   InstrumentationContext engine, TransactionMonitorXmlStore store) {
        // Registers with the rule-sync base, using the shared logger and the same engine kept in
        // engine2.
        super(logger, engine, false);
        this.instrumentation = instrumentation;
        this.engine2 = engine;
        this.eventSink = store;
        setReplaceExisting(true);
        if (TransactionMonitorXmlStore.hitCount != 0) {
            AFastMethodInterceptor.enabledFlag = !AFastMethodInterceptor.enabledFlag;
        }
    }

    /**
     * When the monitoring system property is off, start only logs and schedules nothing. Otherwise
     * it schedules the periodic scan, and the engine's enabled state changes only the log output.
     */
    public void start(AgentKernelSpi kernel) {
        started = true; // Must be set before isMonitoringEnabled() guard — rescan() checks it
        if (!isMonitoringEnabled()) {
            logger.info(messages[8]);
        } else {
            // Periodic scan: first after 5 min, then every 15 min
            schedulePeriodicScan(SHORT_INTERVAL_MS, LONG_INTERVAL_MS);

            // The periodic task is already scheduled at this point, whether or not the engine is
            // enabled.
            if (engine2.isEnabled()) {
                return;
            }
            logger.info(messages[7]);
            if (TransactionMonitorXmlStore.hitCount == 0) {} else {
                logger.info(messages[8]);
            }
        }
    }

    /**
     * Schedule (or reschedule) the periodic scan task.
     * Cancels the existing task first so each call replaces the previous interval.
     * Used at startup and when scanning is re-enabled.
     */
    private void schedulePeriodicScan(int delayMs, int periodMs) {
        if (periodicScanTask != null) {
            periodicScanTask.cancel(false);
            periodicScanTask = null;
        }
        // Also cancels any running batch and requests a full rescan, so the first periodic run
        // after a reschedule covers every loaded class.
        cancelPendingScan();
        logger.info(messages[17] + periodMs + messages[16]);
        // The task is given this scanner. The null second argument goes to a PeriodicScanTask
        // constructor not shown here.
        periodicScanTask = AgentConfiguration.getInstance().schedule(
                new PeriodicScanTask(this, null), delayMs, periodMs, AgentTimeUnit.MILLISECONDS);
    }

    /**
     * Enable or disable the periodic scan task.
     * When re-enabled, reschedules the periodic scan; when disabled, cancels all scan tasks.
     */
    public void setEnabled(boolean enabled) {
        // Reschedules only on a false-to-true transition, so repeated enable calls leave the
        // current schedule alone.
        if (!enabled2.get() && enabled) {
            schedulePeriodicScan(SHORT_INTERVAL_MS, LONG_INTERVAL_MS);
        }
        enabled2.set(enabled);
        // Disabling cancels both tasks with interruption allowed, unlike schedulePeriodicScan and
        // cancelPendingScan, which pass false.
        if (!enabled2.get()) {
            if (periodicScanTask != null) {
                logger.info(messages[25]);
                periodicScanTask.cancel(true);
                periodicScanTask = null;
            }
            if (pendingScanTask != null) {
                logger.info(messages[26]);
                pendingScanTask.cancel(true);
                pendingScanTask = null;
            }
        }
    }

    /**
     * A second call for the same source and class replaces the earlier bindings for that class
     * instead of merging them.
     */
    private void addClassRule(String className, InterceptorBinding binding, Set<InterceptorBinding> bindings) {
        Map<String, Set<InterceptorBinding>> targets = classRuleMap.get(binding);
        if (targets == null) {
            targets = new HashMap<String, Set<InterceptorBinding>>();
            classRuleMap.put(binding, targets);
        }
        targets.put(className, bindings);
    }

    /**
     * Start a batch scan over all loaded classes.
     * Only one batch scan runs at a time (pendingScanTask guard).
     * Bindings of rules no longer active are removed first.
     */
    private synchronized void scheduleScan(Set<InterceptorBinding> rules) {
        int flow = TransactionMonitorXmlStore.hitCount;
        // These three guards, and the in-progress check below, all come before the buffer swap. An
        // early return here therefore keeps buffered names and any full-rescan request for a later
        // scan.
        if (!enabled2.get()) return;
        if (!isMonitoringEnabled()) return;
        if (!TransactionMonitorService.getTransactionMonitor().getRegistrationStatus().isRegistered()) return;
        // A batch scan is still in progress
        if (pendingScanTask != null) {
            return;
        }
        // Atomic swap, so class names that onClassLoaded adds from now on land in the next scan's
        // buffer.
        Map<String, String> classNames = pendingClassNames.getAndSet(new ConcurrentHashMap<String, String>());
        boolean fullScan = fullRescanRequested.getAndSet(false);
        // A full scan walks every loaded class, so names buffered before the first run are
        // redundant.
        if (firstRun) {
            fullScan = true;
            classNames.clear();
            firstRun = false;
        }
        // The delta is -1 when no counter is available, which never counts as "nothing new". With
        // readings of 5000 and then 5000 the delta is 0, and a scan with an empty buffer and no
        // full request is skipped.
        int jmxDelta = readJmxCountDelta();
        if (classNames.size() == 0 && jmxDelta == 0 && !fullScan) {
            if (!logger.isDebugEnabled()) return;
            logger.debug(messages[4]);
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(messages[2] + classNames.size() + messages[6] + fullScan);
        }
        // Holds the class names already bound to still-active sources. processScanBatch skips
        // these unless a full pass is forced through other conditions.
        Set<String> disabledRules = new HashSet<String>();
        boolean dirty = false;
        // Sources absent from the active set have every class's bindings removed from the
        // registry, and they are dropped through the iterator so the map can change during
        // iteration. dirty then records that the registry changed.
        for (Iterator<InterceptorBinding> it = classRuleMap.keySet().iterator(); it.hasNext(); ) {
            InterceptorBinding nd = it.next();
            if (!rules.contains(nd)) {
                Map<String, Set<InterceptorBinding>> targets = classRuleMap.get(nd);
                if (targets != null) {
                    for (Set<InterceptorBinding> bindings : targets.values()) {
                        engine2.getRuleRegistry().removeBinding(bindings);
                        dirty = true;
                        if (flow != 0) {
                            break;
                        }
                    }
                }
                it.remove();
            } else {
                Map<String, Set<InterceptorBinding>> wc = classRuleMap.get(nd);
                if (wc != null) {
                    disabledRules.addAll(wc.keySet());
                }
            }
            if (flow != 0) {
                break;
            }
        }
        // The loaded-class array is captured once here. Classes loaded later reach a future scan
        // through pendingClassNames.
        BciTaskRunner runner = new BciTaskRunner(this,
                instrumentation.getAllLoadedClasses(),
                classNames, disabledRules, rules, fullScan, dirty);
        // The runner runs at once and then every scanDelaySeconds. processScanBatch cancels it and
        // clears this guard after the last class.
        pendingScanTask = AgentConfiguration.getInstance().schedule(
                runner, 0L, scanDelaySeconds, AgentTimeUnit.SECONDS);
        if (logger.isDebugEnabled()) {
            logger.debug(messages[3] + scanDelaySeconds + messages[5]);
        }
    }

    /**
     * Processes one budgeted slice of a scan. It reads its inputs from the BciTaskRunner and
     * advances state.count. It returns the number of classes that reached rule matching.
     */
    private int processScanBatch(BciTaskRunner state) {
        int flow = TransactionMonitorXmlStore.hitCount;
        Set<InterceptorBinding> rules = state.bciSinks;
        Map<String, String> interestingClasses = state.options;
        Set<String> disabledRules = state.names;
        boolean runAll = state.verbose;
        boolean running = state.running;
        Class<?>[] allClasses = state.classes;
        // Reused for each class through setClass and passed to shouldSkipRule as the class-name
        // context.
        ClassContext cls0 = new ClassContext(null, null);
        Set<InterceptorBinding> matchedPendingRules = state.pending;
        long start = System.currentTimeMillis();
        int processed = 0;
        while (state.count < allClasses.length) {
            Class<?> clazz = allClasses[state.count];
            // The budget check also runs at index 0, where elapsed time is near zero, so each
            // slice handles at least the first 50 indices before it can stop.
            if (state.count % 50 == 0 && System.currentTimeMillis() - start > scanBudgetMs) {
                // Saving running lets a later slice apply bindings matched in this one, because
                // the apply step below is skipped on an early return and state.pending keeps the
                // queued bindings.
                state.running = running;
                return processed;
            }
            boolean loaderEligible = isClassLoaderEligible(clazz);
            String className = clazz.getName();
            cls0.setClass(clazz);
            // Unless a full scan runs, only newly loaded and bootstrap classes are considered;
            // classes already bound to an active rule and classes whose matching threw are skipped
            boolean candidate = loaderEligible && (runAll || interestingClasses.get(className) != null || clazz.getClassLoader() == null || flow != 0)
                    && (!disabledRules.contains(className) || flow != 0)
                    && (!failedClassNames.contains(className) || flow != 0);
            if (candidate) {
                // Classes loaded by the agent's own class loaders are not instrumented
                boolean skipAgentClass = false;
                if (clazz.getClassLoader() != null
                        && IAgentClassLoader.class.isAssignableFrom(clazz.getClassLoader().getClass())) {
                    skipAgentClass = true;
                    if (logger.isTraceEnabled()) {
                        logger.trace(messages[21] + clazz.getName() + messages[20]);
                        skipAgentClass = flow == 0;
                    }
                }
                if (!skipAgentClass) {
                    processed++;
                    try {
                        // JVM internal form, for example "a.b.C" becomes "a/b/C", as expected by
                        // the registry and InterceptorRegistry2 lookups.
                        String jbClassName = clazz.getName().replace('.', '/');
                        boolean probablyEligible = isEligibleForInstrumentation(clazz, jbClassName);
                        // Member matching runs only when isEligibleForInstrumentation returns
                        // false for this class.
                        if (!probablyEligible || flow != 0) {
                            ClassContext classCx = new ClassContext(clazz.getClassLoader(), clazz.getName());
                            // Pairs the class with the engine's metadata for it, for the scope
                            // check in findMatchingMember.
                            ClassContext2 classCx2 = new ClassContext2(clazz, engine2.getClassMeta(clazz.getName()));
                            // Each active binding is tried in turn. A throw from matching puts the
                            // class in failedClassNames so later scans skip it, while the
                            // remaining bindings are still tried in this pass.
                            for (InterceptorBinding nd : rules) {
                                TransformRule cp = nd.getRule();
                                if (shouldSkipRule(nd, cp, className, jbClassName, cls0) && flow == 0) {
                                    continue;
                                }
                                MatchedRules mr = null;
                                try {
                                    mr = findMatchingMember(nd, cp, clazz, className, classCx, classCx2);
                                } catch (Throwable error) {
                                    logger.warn(messages[22] + className + messages[18] + error.getMessage() + messages[23]);
                                    if (logger.isDebugEnabled()) {
                                        logger.debug(messages[22] + className + messages[18] + error.getMessage() + messages[23], error);
                                    }
                                    failedClassNames.add(className);
                                }
                                if (mr != null) {
                                    boolean wasLazyLoaded = mr.isDeferred();
                                    if (wasLazyLoaded) {
                                        // Deferred match: only record the class under the match's key
                                        eventSink.notifyConsumer(mr.getEntryKey(), className);
                                    }
                                    // Non-deferred matches queue their bindings for the apply
                                    // step. They also record the class in classRuleMap, so later
                                    // scans skip it and can remove its bindings when the source
                                    // becomes inactive.
                                    if (!wasLazyLoaded || flow != 0) {
                                        matchedPendingRules.addAll(mr.getBindings());
                                        running = true;
                                        addClassRule(className, nd, mr.getBindings());
                                        eventSink.addValue(CLASS_EVENT_KEY, className);
                                    }
                                }
                                if (flow != 0) {
                                    break;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Any other failure for this class is logged and the loop moves on to the
                        // next class.
                        logger.warn(messages[24] + className, e);
                    }
                }
            }
            // The count advances only after a class is handled. An early budget return happens
            // before processing, so the class at that index is processed on the next tick.
            state.count++;
            if (flow != 0) {
                break;
            }
        }
        // The inherited pending work is applied first, then each queued binding is added, then the
        // engine is synced. The queue is cleared even if that sequence throws.
        if (running && engine2.isEnabled()) {
            try {
                super.applyPending();
                for (InterceptorBinding nd : matchedPendingRules) {
                    super.addRule(nd);
                    if (flow != 0) {
                        break;
                    }
                }
                super.syncRules();
            } catch (BciEngineException2 ex) {
                ex.logTo(logger, getClass().getSimpleName() + messages[19]);
            }
            matchedPendingRules.clear();
        }
        // Reaching the end cancels the repeating runner and nulls the guard, so the next
        // scheduleScan can start a new batch scan.
        if (state.count == allClasses.length && pendingScanTask != null) {
            pendingScanTask.cancel(true);
            pendingScanTask = null;
        }
        return processed;
    }

    /** Asks known class loader types, by their own flags, whether the class may be scanned. */
    private boolean isClassLoaderEligible(Class<?> clazz) {
        ClassLoader loader = clazz.getClassLoader();
        // Classes with a null (bootstrap) loader, and loaders of any other type, are eligible.
        if (loader != null) {
            Class<? extends ClassLoader> loaderClass = loader.getClass();
            if (loaderClass.getName().equals(ENHANCED_CLASSLOADER_NAME) || ReflectionHelper.inheritsFromNamed(loaderClass, ENHANCED_CLASSLOADER_NAME)) {
                try {
                    // Calls a no-arg method named in the message table on the loader, and a true
                    // result excludes the class. A reflection failure leaves it eligible. A false
                    // result falls through to the second type check.
                    Boolean excluded = (Boolean) ReflectionHelper.invokeNoArgMethod(loader, messages[35]);
                    if (excluded != null && excluded) {
                        return false;
                    }
                } catch (ReflectionException2 ex) {
                    return true;
                }
            }
            if (loaderClass.getName().equals(DELEGATING_CLASSLOADER_NAME) || ReflectionHelper.inheritsFromNamed(loaderClass, DELEGATING_CLASSLOADER_NAME)) {
                try {
                    // For the second loader type, eligibility equals a boolean field read by name,
                    // so a null value makes the class ineligible. A reflection failure makes it
                    // eligible.
                    Boolean flag = (Boolean) ReflectionHelper.getFieldValueChecked(loader, messages[34], true);
                    return flag != null && flag;
                } catch (ReflectionException2 ex) {
                    return true;
                }
            }
        }
        return true;
    }

    private boolean isMonitoringEnabled() {
        // The property name joins two table entries, with '-' turned into '.'. Only a missing
        // property or one that Boolean.parseBoolean reads as true enables monitoring, so a value
        // such as "yes" disables it.
        String prop = System.getProperty(messages[10] + messages[9].replace('-', '.'));
        return prop == null || Boolean.parseBoolean(prop);
    }

    /**
     * Returns bindings for the first member that matches, or null when the scope rejects the class
     * or nothing matches. Exceptions other than CircularLoadException reach processScanBatch,
     * which marks the class as failed.
     */
    private MatchedRules findMatchingMember(InterceptorBinding nd,
                                            TransformRule cp, Class<?> clazz, String className,
                                            ClassContext classCx, ClassContext2 classCx2) {
        int flow = TransactionMonitorXmlStore.hitCount;
        if (!cp.getScope().matches(classCx, classCx2)) {
            return null;
        }
        try {
            nd.bind(classCx.getClassLoader(), classCx.getClassName());
            // Declared methods of any visibility are tried before constructors, and inherited
            // methods are not considered.
            for (Method m : clazz.getDeclaredMethods()) {
                ClassCandidate candidate = new ClassCandidate(m);
                if (cp.getFilter().matches(candidate)) {
                    return buildMatchedRule(nd, cp, clazz, className, m.getName(), m.getParameterTypes());
                }
                if (flow != 0) break;
            }
            // getConstructors returns only public constructors, so non-public ones are never
            // matched.
            for (Constructor<?> ctor : clazz.getConstructors()) {
                ClassCandidate candidate = new ClassCandidate(ctor);
                if (cp.getFilter().matches(candidate)) {
                    return buildMatchedRule(nd, cp, clazz, className, ctor.getName(), ctor.getParameterTypes());
                }
                if (flow != 0) return null;
            }
        } catch (CircularLoadException ex) {
            if (logger.isDebugEnabled()) {
                // A circular load is logged at debug level and treated as no match.
                logger.debug(String.format(messages[36], ex), ex);
            }
        }
        return null;
    }

    private MatchedRules buildMatchedRule(InterceptorBinding nd,
                                          TransformRule cp, Class<?> clazz, String className,
                                          String memberName, Class<?>[] memberParams) {
        if (logger.isDebugEnabled()) {
            logger.debug(messages[12] + className
                    + messages[15] + messages[11] + nd + messages[13] + memberName + messages[14] + nd.getTag() + "");
        }
        // Tagged binding: only record the class under the tag
        if (nd.getTag() != null) {
            eventSink.addValue(nd.getTag(), className);
            return new MatchedRules(nd.getTag());
        }
        // Otherwise bind a new rule to this class's member
        MethodMatcher newMethodMatcher = new MethodMatcher(className, cp.getFilter());
        // The new binding keeps the source's target class and interceptor, but its matcher names
        // only this class, using the source's filter.
        InterceptorBinding newNd = new InterceptorBinding(newMethodMatcher, nd.getTargetClass(), nd.getInterceptor());
        Set<InterceptorBinding> bindings = new HashSet<InterceptorBinding>();
        ClassMatchRule2 mr = createMatchDefinition(clazz.getName(), memberName, memberParams, nd.getTargetClass().getName());
        // The source binding's properties are carried over to the new binding.
        newNd.setProperties(nd.getProperties());
        mr.setProperties(nd.getProperties());
        bindings.add(newNd);
        return new MatchedRules(bindings);
    }

    public boolean isEligibleForInstrumentation(Class<?> clazz, String className) {
        // Annotation, interface, enum and primitive types return true here. processScanBatch
        // treats a true result as a reason not to match members.
        if (clazz.isAnnotation() || clazz.isInterface() || clazz.isEnum() || clazz.isPrimitive() || clazz.getName().startsWith("")) {
            return true;
        }
        // Otherwise the result is whether the registry matches the slash-form name for the class's
        // own loader.
        boolean matchesPackage = engine2.getRuleRegistry().matches(className, clazz.getClassLoader());
        if (matchesPackage) {
            return true;
        }
        return false;
    }

    public boolean shouldSkipRule(InterceptorBinding nd,
                                  TransformRule cp, String className, String jbClassName, ClassContext classCx) {
        // Skips when InterceptorRegistry2 already has an interceptor of this binding's target
        // class registered for the class.
        if (InterceptorRegistry2.hasInterceptorFor(jbClassName, nd.getTargetClass().getName())) {
            return true;
        }
        if (classCx.getClassName() != null) {
            // Callback scopes are skipped in both branches. An InterceptorState origin is skipped
            // only when the context carries a class name.
            if (cp.getScope() instanceof CallbackInterceptor || cp.getOrigin() instanceof InterceptorState) {
                return true;
            }
        } else if (cp.getScope() instanceof CallbackInterceptor) {
            return true;
        }
        // Skip if ignored
        if (nd.isIgnored()) {
            return true;
        }
        // Skip if class name matcher doesn't apply
        if (!cp.getMatcher().matches(classCx)) {
            return true;
        }
        // Skip tagged bindings already recorded for this class
        if (nd.getTag() != null) {
            // A tag already recorded for this class in the event sink means the class was matched
            // before.
            if (eventSink.containsValue(nd.getTag(), className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overload that ignores the slash-form name and applies the same loader rules.
     */
    public boolean isClassLoaderEligible(Class<?> clazz, String slashName) {
        return isClassLoaderEligible(clazz);
    }

    /**
     * Public alias with the same arguments and result as createMatchDefinition.
     */
    public ClassMatchRule2 addClassRule(String className, String memberName, Class[] memberTypes, String targetClassName) {
        return createMatchDefinition(className, memberName, memberTypes, targetClassName);
    }

    public ClassMatchRule2 createMatchDefinition(
            String className, String memberName, Class[] memberTypes, String targetClassName) {
        int flow = TransactionMonitorXmlStore.hitCount;
        // Parameter types become canonical names; for example, (String, int[]) gives
        // "java.lang.String" and "int[]".
        String[] paramTypeNames = new String[memberTypes.length];
        for (int i = 0; i < memberTypes.length; i++) {
            paramTypeNames[i] = memberTypes[i].getCanonicalName();
            if (flow != 0) {
                break;
            }
        }
        // Builds a class-match rule of type MATCHES_CLASS naming the class, member, parameter type
        // names and target class.
        return new ClassMatchRule2(POJOMatchType.MATCHES_CLASS,
                className, memberName, paramTypeNames, targetClassName);
    }

    /**
     * Schedules a scan with the currently active bindings. Does nothing before start().
     */
    public synchronized void rescan() {
        // Any failure is logged rather than thrown. Because this method and scheduleScan lock the
        // same object, the nested call re-enters the lock.
        try {
            if (!started) {
                return;
            }
            // Uses the registry's currently active bindings. Sources missing from this set are
            // removed in scheduleScan.
            Set<InterceptorBinding> rules = engine2.getRuleRegistry().getActiveBindings();
            scheduleScan(rules);
        } catch (Throwable error) {
            logger.error(messages[27], error);
        }
    }

    /**
     * Called when a class first loads.
     * Buffers the class name for the next scan; once the buffer holds 2000 names,
     * a full rescan is requested instead. Does nothing while scanning is disabled
     * or a full rescan is already requested.
     */
    public void onClassLoaded(String className) {
        if (!enabled2.get()) return;
        if (fullRescanRequested.get()) return;
        if (pendingClassNames.get().size() < 2000) {
            // Stored in dotted form to match Class.getName in processScanBatch; for example,
            // "a/b/C" becomes "a.b.C".
            pendingClassNames.get().put(className.replace('/', '.'), "");
            if (TransactionMonitorXmlStore.hitCount == 0) {} else {
                cancelPendingScan();
            }
        } else {
            // Once 2000 names are buffered, a full rescan replaces them. cancelPendingScan clears
            // the buffer, and later calls return early until scheduleScan consumes the request.
            cancelPendingScan();
        }
    }

    /**
     * Requests a full rescan on the next scan and cancels any batch scan in progress.
     */
    public synchronized void cancelPendingScan() {
        // The buffer is cleared because the requested full scan covers those classes anyway.
        fullRescanRequested.set(true);
        pendingClassNames.get().clear();
        if (pendingScanTask != null) {
            // Cancelled without interruption, and the null guard lets the next scheduleScan start
            // a new batch scan.
            pendingScanTask.cancel(false);
            pendingScanTask = null;
        }
    }

    public void servicePropertyChanged(String name, String propName, String newValue) {
        // The budget and delay properties are parsed with their current values as fallbacks. Only
        // the scanning property, messages[9], continues past the name check below.
        boolean budgetProperty = propName.equals(messages[28]);
        if (budgetProperty) {
            scanBudgetMs = StringUtils.getInt(newValue, scanBudgetMs);
        }
        if ((!budgetProperty || TransactionMonitorXmlStore.hitCount != 0) && propName.equals(messages[30])) {
            scanDelaySeconds = StringUtils.getInt(newValue, scanDelaySeconds);
        }
        if (!propName.equals(messages[9])) {
            return;
        }
        // An empty value leaves the scanning state unchanged.
        if (StringUtils.isEmpty(newValue)) {
            return;
        }
        if (newValue.equals(messages[32])) {
            setEnabled(false);
            return;
        }
        if (newValue.equals(messages[29])) {
            setEnabled(true);
            // Runs the periodic task on the calling thread instead of waiting for the next
            // scheduled run.
            new PeriodicScanTask(this, null).run(); // scan immediately
            return;
        }
        // Value changed from last seen
        if (!newValue.equals(lastPropertyValue)) {
            logger.info(messages[33] + newValue
                    + messages[31] + lastPropertyValue
                    + "");
            // Request a full rescan and run it now, temporarily enabling scanning if it is disabled
            boolean disabled = false;
            // Requests the full rescan that the immediate run below will pick up.
            cancelPendingScan();
            if (!enabled2.get()) {
                disabled = true;
                enabled2.set(true);
            }
            // Runs on this thread while scanning is temporarily enabled, then restores the
            // disabled state so no buffering resumes.
            new PeriodicScanTask(this, null).run();
            if (disabled) {
                enabled2.set(false);
            }
            lastPropertyValue = newValue;
        }
    }

    /**
     * Returns the change in the JVM's loaded-class count since the last call, or -1 without a
     * counter. The first reading counts from 0, and readings of 4200 then 4230 give 30.
     */
    private int readJmxCountDelta() {
        getJmxService();
        int delta = -1;
        if (jmxCounter != null) {
            int current = jmxCounter.getLoadedClassCount();
            delta = current - lastJmxCount;
            lastJmxCount = current;
        }
        return delta;
    }

    private JvmMetricsCollector getJmxService() {
        // Gives one effective lookup attempt. A missing component map, a missing controller or an
        // exception leaves jmxLookupDone true, so the lookup is never retried.
        if (jmxCounter != null || jmxLookupDone) return jmxCounter;
        jmxLookupDone = true;
        try {
            Map services = JavaAgent.getInstance().getKernel().getLifeCycleManager().getComponents();
            if (services != null) {
                // The controller is found by the name held in messages[0] among the kernel's
                // lifecycle components.
                ServiceController controller = (ServiceController) services.get(messages[0]);
                if (controller != null) {
                    jmxCounter = (JvmMetricsCollector) controller.getMainComponent();
                    jmxLookupDone = jmxCounter == null;
                }
            }
        } catch (Throwable error) {
            logger.error(messages[1], error);
        }
        return jmxCounter;
    }

    /** Runs one budgeted batch of the given scan state. */
    static void scan(TransactionClassScanner scanner, Set<InterceptorBinding> rules) {
        // Delegates to scheduleScan, which only sets up a batch scan; the batches themselves run
        // through runBatch.
        scanner.scheduleScan(rules);
    }

    /**
     * Entry point for BciTaskRunner to process one slice. It returns the number of classes that
     * reached rule matching.
     */
    static int runBatch(TransactionClassScanner scanner, BciTaskRunner state) {
        return scanner.processScanBatch(state);
    }

    /**
     * Static accessor giving helper classes the scanner's event sink.
     */
    static TransactionMonitorXmlStore getEventSink(TransactionClassScanner scanner) {
        return scanner.eventSink;
    }

    static Logger getLogger() {
        return logger;
    }

    /**
     * A one-character input gets an extra XOR with 0x4a before decode. Longer inputs pass through
     * unchanged.
     */
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4a;
        }
        return chars;
    }

    /**
     * XORs each character with a key chosen by its index modulo 5, then interns the result so
     * equal constants share one String instance.
     */
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int index = 0; length > index; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }
}
