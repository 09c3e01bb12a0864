/*
 * Keeps exit-point definitions registered as method interception rules, and keeps static maps from
 * definition id to definition and to turbo exit state that interceptors read through getDefinition
 * and getTurboExitStates. registerDefinitions rebuilds the primary registry from a given
 * collection. refreshInstrumentation rebuilds the secondary registry from OotbExitPoints and skips
 * excluded class names. Both paths do the same steps: pick an interceptor class name and an entry
 * object, build an InterceptionRule from the definition's method, attach the entry, add the rule,
 * then apply the registry. Config changes to two properties trigger a refresh, and the public
 * constructor schedules a CleanupTask every 30 seconds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.matchrule.OotbExitPoints;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigPropertyChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptionRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatcherCreationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatcherRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.RegisteredInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TurboExitPointInterceptor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CustomExitPointManager
        implements ConfigPropertyChangeListener {
    private static final Logger logger = Logger.getLogger(decode(prepare("")));
    private static final Logger auditLogger = Logger.getLogger(decode(prepare("")));
    private static final int REFRESH_PERIOD_SECONDS = 30;
    /**
     * Primary registry, logging to logger; registerDefinitions clears it and refills it with one
     * rule per supplied definition.
     */
    private final MatcherRegistry registry;
    /**
     * Secondary registry, logging to auditLogger; refreshInstrumentation clears it and refills it
     * from OotbExitPoints.
     */
    private final MatcherRegistry secondaryRegistry;
    /**
     * Class names whose OotbExitPoints definitions are skipped; null means nothing is excluded,
     * and servicePropertyChanged turns an empty set into null so both forms compare the same.
     */
    private Set<String> excludedNames;
    /**
     * Static and assigned only by the public constructor, so lookupInstrumentationPoint depends on
     * at least one instance having been built that way; the protected constructor leaves it
     * unchanged.
     */
    private static InterceptorRegistry instrumentationLookup;
    /**
     * Shared by all instances; filled by both registries and by addDefinition, and
     * registerDefinitions never removes an entry whose id is zero or less.
     */
    private static final ConcurrentHashMap<Long, CustomExitPointDefinition> definitionsById = new ConcurrentHashMap<>();
    /**
     * Turbo exit states by id; registerDefinitions drops every positive id before re-adding, so
     * entries with non-positive ids survive rebuilds.
     */
    private static final ConcurrentHashMap<Long, ExitCallState> turboDefinitionsById = new ConcurrentHashMap<>();
    /**
     * Ids pinned by addDefinition so that the purge in registerDefinitions keeps their
     * definitions.
     */
    private static final Set<Long> registeredIds = new HashSet<Long>();
    /**
     * When true, refreshInstrumentation skips the turbo list from OotbExitPoints; set from the
     * STRINGS[1] property.
     */
    private boolean ignoreDefaults = false;
    private static final String[] STRINGS = {decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare(""))};

    /**
     * Both registries share one instrumentation context, and its interceptor registry is published
     * statically for lookupInstrumentationPoint.
     */
    public CustomExitPointManager(InstrumentationContext bDContext, ServiceContext agentServiceContext) {
        boolean bl = CustomExitPointMonitor.breakEarly;
        this.registry = new MatcherRegistry(logger, bDContext);
        this.secondaryRegistry = new MatcherRegistry(auditLogger, bDContext);
        instrumentationLookup = bDContext.getInterceptorRegistry();
        // Subscribes this object to the properties named by STRINGS[3] (exclusion list) and
        // STRINGS[1] (ignoreDefaults) under STRINGS[5].
        agentServiceContext.getAgentKernel().getConfigManager().registerConfigPropertyChangeListener(STRINGS[5], new String[]{STRINGS[3], STRINGS[1]}, this);
        // Binds one instance of each of the four interceptor classes that the rules built below
        // name by class.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CustomExitPointMonitor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new OotbCustomExitPointInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new NoSnapshotExitPointInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new TurboExitPointInterceptor());
        // First run after a 30-second delay, then every 30 seconds.
        AgentConfiguration.getScheduler().scheduleAtFixedRate(new CleanupTask(null), 30L, 30L, AgentTimeUnit.SECONDS);
        if (bl) {
            AFastMethodInterceptor.controlFlag = !AFastMethodInterceptor.controlFlag;
        }
    }

    /**
     * Takes ready registries and skips all wiring: no static lookup, no config listener, no bound
     * interceptors and no cleanup task.
     */
    protected CustomExitPointManager(MatcherRegistry master, MatcherRegistry slave) {
        this.registry = master;
        this.secondaryRegistry = slave;
    }

    /**
     * Replaces the primary registry's rules with one rule per given definition. Example: a turbo
     * definition with id 5 and a plain one with id 7 yield a TurboExitPointInterceptor rule
     * carrying an ExitCallState for 5 and a CustomExitPointMonitor rule carrying an ExitPointEntry
     * for 7. Both definitions are then stored in definitionsById. If a MatcherCreationException is
     * thrown, it is logged and apply is never called.
     */
    public void registerDefinitions(Collection<CustomExitPointDefinition> customExitPointDefinitions) {
        boolean bl = CustomExitPointMonitor.breakEarly;
        try {
            this.registry.clear();
            // Removes turbo states with positive ids; states with ids of zero or less are kept
            // across rebuilds.
            Iterator iterator = turboDefinitionsById.entrySet().iterator();
            while (iterator.hasNext()) {
                long definitionId = (Long) ((Map.Entry) iterator.next()).getKey();
                if (definitionId > 0L) {
                    iterator.remove();
                }
                if (bl) break;
            }
            // Removes positive-id definitions not pinned in registeredIds, including entries put
            // there by refreshInstrumentation, so ids left out of the new collection stop
            // resolving.
            iterator = definitionsById.entrySet().iterator();
            while (iterator.hasNext()) {
                long definitionId = (Long) ((Map.Entry) iterator.next()).getKey();
                if (definitionId > 0L && !registeredIds.contains(definitionId)) {
                    iterator.remove();
                }
                if (bl) break;
            }
            for (CustomExitPointDefinition customExitPointDefinition : customExitPointDefinitions) {
                long id = customExitPointDefinition.getId();
                // Writes the numeric id back onto the caller's definition object as a string
                // exit-point definition id.
                customExitPointDefinition.setExitPointDefinitionId(Long.toString(id));
                String agentMonitorName;
                ExitPointEntry exitPointEntry;
                selected:
                {
                    // A turbo definition has its identifiers cleared, and its ExitCallState is
                    // stored where TurboExitPointInterceptor can reach it through
                    // getTurboExitStates.
                    if (customExitPointDefinition.isTurboExit()) {
                        this.clearIdentifiers(customExitPointDefinition);
                        agentMonitorName = TurboExitPointInterceptor.class.getName();
                        exitPointEntry = new ExitCallState(id, customExitPointDefinition.getType());
                        turboDefinitionsById.put(id, (ExitCallState) exitPointEntry);
                        if (!bl) break selected;
                    }
                    agentMonitorName = CustomExitPointMonitor.class.getName();
                    exitPointEntry = new ExitPointEntry(id, customExitPointDefinition.getType());
                }
                // The rule matches the instrumentation point's method and names the interceptor
                // class chosen above.
                InterceptionRule methodMatcher = InterceptionRule.fromMethodDefinition(customExitPointDefinition.getInstrumentationPoint().getMethodDefinition(), agentMonitorName);
                methodMatcher.attach(exitPointEntry);
                this.registry.add(methodMatcher);
                definitionsById.put(id, customExitPointDefinition);
                if (bl) break;
            }
            // New rules take effect only through this call, after every definition has been added.
            this.registry.apply();
        } catch (MatcherCreationException bDMatcherCreationException) {
            bDMatcherCreationException.log(logger, this.getClass().getSimpleName() + STRINGS[6]);
        }
    }

    /**
     * Makes a definition visible to getDefinition without building a rule, and pins its id so
     * registerDefinitions keeps it. A later definition with the same id overwrites the map entry
     * but stays pinned.
     */
    public static void addDefinition(CustomExitPointDefinition definition) {
        registeredIds.add(definition.getId());
        definitionsById.put(definition.getId(), definition);
    }

    /**
     * Rebuilds the secondary registry. Regular OotbExitPoints definitions are always added, and
     * turbo ones are added unless ignoreDefaults is set. Unlike registerDefinitions, it purges
     * nothing from the static maps. On MatcherCreationException the error is logged and apply is
     * skipped.
     */
    public void refreshInstrumentation() {
        try {
            this.secondaryRegistry.clear();
            // Collects, across both passes, each class name that had at least one definition
            // registered; it is logged after the passes.
            HashSet<String> foundClasses = new HashSet<String>();
            this.registerDefinitionsFrom(OotbExitPoints.getDefinitions(), foundClasses, false);
            if (!this.ignoreDefaults) {
                this.registerDefinitionsFrom(OotbExitPoints.getTurboDefinitions(), foundClasses, true);
            }
            logger.info(STRINGS[8] + foundClasses + "");
            this.secondaryRegistry.apply();
        } catch (MatcherCreationException bDMatcherCreationException) {
            bDMatcherCreationException.log(logger, this.getClass().getSimpleName() + STRINGS[7]);
        }
    }

    /**
     * For each map and each class name, registers every definition of a non-excluded class or logs
     * an excluded one with STRINGS[0]. Example: with excludedNames {A} and map {A:[d1],
     * B:[d2,d3]}, rules are added for d2 and d3, foundClasses gains B, and A is logged. isTurbo
     * picks ExitCallState with TurboExitPointInterceptor or ExitPointEntry with
     * OotbCustomExitPointInterceptor.
     */
    private void registerDefinitionsFrom(List<Map<String, List<CustomExitPointDefinition>>> sources, Set<String> foundClasses, boolean isTurbo) {
        boolean bl = CustomExitPointMonitor.breakEarly;
        for (Map<String, List<CustomExitPointDefinition>> map : sources) {
            for (String className : map.keySet()) {
                checked:
                {
                    if (this.excludedNames == null || !this.excludedNames.contains(className)) {
                        for (CustomExitPointDefinition customExitPointDefinition : map.get(className)) {
                            // Added inside the loop, so a class with an empty definition list is
                            // never recorded as found.
                            foundClasses.add(className);
                            long id = customExitPointDefinition.getId();
                            ExitPointEntry exitPointEntry;
                            String interceptorName;
                            selected:
                            {
                                if (isTurbo) {
                                    this.clearIdentifiers(customExitPointDefinition);
                                    exitPointEntry = new ExitCallState(id, customExitPointDefinition.getType());
                                    turboDefinitionsById.put(id, (ExitCallState) exitPointEntry);
                                    interceptorName = TurboExitPointInterceptor.class.getName();
                                    if (!bl) break selected;
                                }
                                exitPointEntry = new ExitPointEntry(id, customExitPointDefinition.getType());
                                interceptorName = OotbCustomExitPointInterceptor.class.getName();
                            }
                            InterceptionRule methodMatcher = InterceptionRule.fromMethodDefinition(customExitPointDefinition.getInstrumentationPoint().getMethodDefinition(), interceptorName);
                            methodMatcher.attach(exitPointEntry);
                            this.secondaryRegistry.add(methodMatcher);
                            definitionsById.put(id, customExitPointDefinition);
                            if (bl) break;
                        }
                        // A class that was processed skips the exclusion log line below.
                        if (!bl) break checked;
                    }
                    logger.info(STRINGS[0] + className + "");
                }
                if (bl) break;
            }
            if (bl) return;
        }
    }

    /**
     * Handles the two subscribed properties. agentId is not read. The exclusion list refreshes
     * only when its parsed set really changes, while the ignore-defaults property always
     * refreshes.
     */
    public void servicePropertyChanged(String agentId, String uniquePropertyName, String newValue) {
        logger.info(STRINGS[2] + uniquePropertyName + STRINGS[4] + newValue + "");
        if (uniquePropertyName.equals(STRINGS[3])) {
            Set<String> previousExcludedNames = this.excludedNames;
            // An empty value, or one that splits to an empty set, becomes null, so "no exclusions"
            // has a single form.
            this.excludedNames = StringUtil.isEmpty(newValue) ? null : StringUtil.splitToSet(newValue);
            if (this.excludedNames != null && this.excludedNames.size() == 0) {
                this.excludedNames = null;
            }
            // Counts as a change when null becomes non-null, non-null becomes null, or two
            // non-null sets differ by equals. Example: replacing {a,b} with an equal set causes no
            // refresh.
            if (previousExcludedNames == null && this.excludedNames != null || previousExcludedNames != null && this.excludedNames == null || previousExcludedNames != null && this.excludedNames != null && !previousExcludedNames.equals(this.excludedNames)) {
                this.refreshInstrumentation();
            }
            if (!CustomExitPointMonitor.breakEarly) return;
        }
        if (!uniquePropertyName.equals(STRINGS[1])) return;
        // false is the fallback passed to toBoolean, and the registry is rebuilt even when the
        // value is unchanged.
        this.ignoreDefaults = StringUtil.toBoolean(newValue, false);
        this.refreshInstrumentation();
    }

    /**
     * Returns null for an id that was never stored or has been purged.
     */
    public static CustomExitPointDefinition getDefinition(long exitPointId) {
        return definitionsById.get(exitPointId);
    }

    /**
     * Delegates to the interceptor registry captured by the public constructor.
     */
    public static RegisteredInterceptor lookupInstrumentationPoint(int exitPointIndex) {
        return instrumentationLookup.getInterceptor(exitPointIndex);
    }

    /**
     * Mutates the shared definition object, which is then also stored in definitionsById.
     */
    private void clearIdentifiers(CustomExitPointDefinition customExitPointDefinition) {
        customExitPointDefinition.setExitPointIdentifiers(null);
    }

    /**
     * Returns the live static map, not a copy, as a raw type, so callers in this package see and
     * can change the same entries.
     */
    static ConcurrentHashMap getTurboExitStates() {
        return turboDefinitionsById;
    }

    // First step of decoding the obfuscated string constants.
    private static char[] prepare(String s) {
        char[] cs = s.toCharArray();
        // Only a one-character input gets this extra XOR; longer inputs pass through unchanged to
        // decode.
        if (cs.length == 1) {
            cs[0] ^= 0x2b;
        }
        return cs;
    }

    // Second step: XOR each character with a rotating five-value key.
    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            // The key is chosen by position modulo 5, so the pattern repeats every five
            // characters.
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 43;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        // Interned, so equal decoded constants share one String instance.
        return new String(cs).intern();
    }
}
