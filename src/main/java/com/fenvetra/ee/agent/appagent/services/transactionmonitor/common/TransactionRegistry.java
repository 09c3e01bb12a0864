/*
 * Keeps the agent's registry of business transactions (BTs) and the periodic discovery cycle that
 * gets them ids from the controller. Request paths create BTs in the pending, discovered or
 * overflow maps unless the entry point is ignored or disabled. The scheduled DiscoveryTask calls
 * runDiscoveryCycle, which sends the pending and overflow BTs through BTConfigFetcher. Those that
 * come back with an id move into the registered maps, and the ignored and disabled sets are
 * refreshed from the same answer. Per-id configurations are kept apart and applied both to
 * existing BTs and to those created later. The bounds of the main maps follow the discovery limit
 * and Counter updates that TransactionMonitor delivers through Observer.update.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernelLoader;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitCallMetricCache;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransactionEvent;
import com.fenvetra.ee.agent.util.BooleanFlag;
import com.fenvetra.ee.agent.util.BoundedCollections;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.agent.util.ConcurrentStringMap;
import com.fenvetra.ee.agent.util.LogAdapter;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.collections.bounded.Bounded;
import com.fenvetra.ee.util.collections.bounded.BoundedCollectionException;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.CacheIterator;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Check-then-act steps lock the map they touch, such as transactionsByKey, pendingTransactions,
 * overflowTransactions or transactionsByIdentity, while doDiscoveryCycle locks the instance
 * itself. Code that adds to or removes from a map must take the same monitor as the existing code
 * for that map, or another thread can create a second BT for the same key.
 */
public class TransactionRegistry extends TransactionRegistryBase implements Observer
{
    private static final Logger LOG;
    private static final AgentLogger AGENT_LOGGER;

    public static final int INITIAL_CAPACITY = 10;

    /**
     * Used directly as the default back-off (report) interval of 300 seconds, and divided by 30 to
     * give the default poll interval of 10 seconds.
     */
    public static final int DEFAULT_INTERVAL_SECONDS = 300;

    /**
     * BTs created on this agent that are still waiting for a server id, keyed by name, entry type
     * and component id. Every cycle sends all of them until mergePending moves them out.
     * addDisabledTransactions also removes them. The bound starts at the discovery limit.
     */
    private final CacheMap<TransactionEntryPoint, BusinessTransaction2> pendingTransactions;
    /**
     * BTs created through getForcedTransaction. They are never sent to the server directly:
     * promoteDiscovered moves one into pendingTransactions, and demoteDiscovered drops it.
     */
    private final CacheMap<TransactionEntryPoint, BusinessTransaction2> discoveredTransactions;
    /**
     * Registered BTs that carry a server id, keyed by entry point. The map also serves as the lock
     * for discoverTransaction and removeTransaction.
     */
    private final CacheMap<TransactionEntryPoint, BusinessTransaction2> transactionsByKey;
    /**
     * The same registered BTs keyed by id. Its count plus the pending count is compared with the
     * discovery limit in findOrCreateTransaction.
     */
    private final CacheMap<Long, BusinessTransaction2> transactionsById;
    /**
     * Entry points the server last reported as ignored; isExcluded consults it. It is replaced or
     * emptied on every cycle that sent transactions, and removeTransaction empties it outright.
     */
    private final CacheMap<TransactionEntryPoint, String> ignoredKeys;
    /**
     * Identity-based BTs (the entry point includes component entries) that are waiting for an id.
     * Unlike the other maps, this one throws once it is full, and the getOrCreateByIdentity
     * methods turn that into an overflow fallback.
     */
    private final CacheMap<TransactionEntryPoint, BusinessTransaction2> overflowTransactions;
    /**
     * BTs keyed by component id plus component entries. registerByIdentity fills it and
     * applyConfiguration walks it.
     */
    private final CacheMap<TransactionIdentity, BusinessTransaction2> transactionsByIdentity;
    /**
     * Entry point to server-assigned id for this component. updateTransactionIds replaces the
     * whole map instead of changing it, and volatile makes each new map visible to other threads.
     */
    private volatile CacheMap<TransactionEntryPoint, ComponentId> transactionIds;
    /**
     * Configuration per BT id. An entry may exist before any BT with that id does, so each
     * creation path looks here and applies what it finds.
     */
    private final CacheMap<Long, BTConfiguration> configurations;
    private final IConfigurationChannel configurationChannel;
    /**
     * Resolved in the constructor to the TransactionMonitor when null is passed. Its metric cache
     * supplies the fallback BT when overflowTransactions is full.
     */
    private final AgentContext transactionContextFactory;
    /**
     * Entry points the server reported as disabled. Entries only accumulate here; clearCaches is
     * the only place that removes them.
     */
    private final CacheMap<TransactionEntryPoint, String> disabledKeys;
    /** When false, discovery cycles do nothing */
    private boolean discoveryEnabled = true;
    /**
     * Every BT registered through discoverTransaction, registerByIdentity or mergePending, in a
     * collection bounded at 2500.
     */
    private final Collection<BusinessTransaction2> allTransactions;

    /**
     * The current periodic DiscoveryTask. It is cancelled and replaced whenever the active
     * interval changes or back-off starts.
     */
    private ScheduledTask refreshTask;
    /**
     * Interval used while not backed off: 300 / 30 = 10 seconds by default.
     */
    private volatile int pollIntervalSeconds = DEFAULT_INTERVAL_SECONDS / 30;
    private volatile int reportIntervalSeconds = DEFAULT_INTERVAL_SECONDS;
    /**
     * When true, the task runs at reportIntervalSeconds. This flag decides which of the two
     * interval setters actually reschedules.
     */
    private volatile boolean backedOff;

    private final TransactionReporter reporter;
    private ExitCallRegistry exitCallRegistry;

    private final BTConfigFetcher transactionDiscoverer;
    /**
     * BTs created by getOrCreateByComponentIdFromCache, one per component id, apart from the
     * identity map.
     */
    private final CacheMap<Long, BusinessTransaction2> transactionsByComponentId;
    /**
     * Component id to a flag that says whether that id has been sent. markReported adds an unset
     * flag, and a successful fetch sets it.
     */
    private final CacheMap<Long, BooleanFlag> reportedFlags;

    private ExitCallRegistry2 exitCallReporter;

    /**
     * Counts discovery cycles that sent transactions but got none back. It is reset only when
     * discovered BTs end a back-off, so it is not a count of consecutive empty cycles.
     */
    private int emptyReportCount = 0;
    private static final int MAX_EMPTY_REPORT_BEFORE_BACKOFF = 10;
    /**
     * Log texts and map labels built once in the static block and read by index throughout the
     * class.
     */
    private static final String[] ENCRYPTED_STRINGS;

    static
    {
        // Entries are referenced by position, so inserting or removing one shifts every later
        // index used in the constructor and the log calls.
        ENCRYPTED_STRINGS = new String[] { decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")), decode(ENC("")),
                decode(ENC("")), decode(ENC("")) };

        // One-time initialization of the loggers
        LOG = Logger.getLogger(decode(ENC("")));
        // Adapter over LOG, handed to BTConfigFetcher together with LOG itself.
        AGENT_LOGGER = new LogAdapter(LOG);

    }

    /**
     * Passes a null context, so the constructor falls back to TransactionMonitorService's monitor.
     */
    public TransactionRegistry(IConfigurationChannel configurationChannel, TransactionReporter reporter, Scheduler scheduler, ExitCallRegistry exitCallRegistry)
    {
        this(configurationChannel, reporter, scheduler, exitCallRegistry, null);
    }

    public TransactionRegistry(IConfigurationChannel configurationChannel, TransactionReporter reporter, Scheduler scheduler, ExitCallRegistry exitCallRegistry, AgentContext transactionContextFactory)
    {
        super();
        // The shared flag is read before any work so that the toggle below can set it relative to
        // its value on entry.
        boolean flag = TransactionMonitor.flowFlag;
        this.configurationChannel = configurationChannel;
        this.reporter = reporter;
        // The first discovery run comes after one poll interval (10 s by default). The registry
        // starts out not backed off.
        refreshTask = scheduler.schedule(new DiscoveryTask(this, LOG), pollIntervalSeconds, pollIntervalSeconds, AgentTimeUnit.SECONDS);
        // The fetcher and this registry share one ExitCallRegistry2 wrapper, and doDiscoveryCycle
        // later passes every fetch result to it.
        exitCallReporter = new ExitCallRegistry2(exitCallRegistry);

        transactionDiscoverer = new BTConfigFetcher(exitCallReporter, configurationChannel, LOG, AGENT_LOGGER);
        this.exitCallRegistry = exitCallRegistry;
        this.transactionContextFactory = transactionContextFactory == null ? TransactionMonitorService.getTransactionMonitor() : transactionContextFactory;
        // The pending, discovered, by-key and by-id maps start bounded by the current discovery
        // limit, and update() moves three of them to a new bound later. The other maps use fixed
        // sizes.
        pendingTransactions = new ConcurrentStringMap<>(getDiscoveryLimit(),
                TransactionRegistry.ENCRYPTED_STRINGS[0],
                TransactionRegistry.ENCRYPTED_STRINGS[37],
                transactionContextFactory);
        discoveredTransactions = new ConcurrentStringMap<>(getDiscoveryLimit(),
                TransactionRegistry.ENCRYPTED_STRINGS[0],
                TransactionRegistry.ENCRYPTED_STRINGS[40],
                transactionContextFactory);
        transactionsByKey = new ConcurrentStringMap<>(getDiscoveryLimit(),
                TransactionRegistry.ENCRYPTED_STRINGS[0],
                TransactionRegistry.ENCRYPTED_STRINGS[42],
                transactionContextFactory);
        transactionsById = new ConcurrentStringMap<>(getDiscoveryLimit(),
                TransactionRegistry.ENCRYPTED_STRINGS[0],
                TransactionRegistry.ENCRYPTED_STRINGS[47],
                transactionContextFactory);

        ignoredKeys = new ConcurrentStringMap<>(2000,
                TransactionRegistry.ENCRYPTED_STRINGS[0],
                TransactionRegistry.ENCRYPTED_STRINGS[44],
                transactionContextFactory);
        disabledKeys = new ConcurrentStringMap<>(1000,
                TransactionRegistry.ENCRYPTED_STRINGS[0],
                TransactionRegistry.ENCRYPTED_STRINGS[45],
                transactionContextFactory);
        // The only map built with EXCEPTION_IF_BOUND_EXCEEDED. Once it holds 500 entries, or the
        // capacity set through setOverflowCapacity, a put fails instead of evicting.
        overflowTransactions = new ConcurrentStringMap<>(500, BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED,
                TransactionRegistry.ENCRYPTED_STRINGS[0],
                TransactionRegistry.ENCRYPTED_STRINGS[46],transactionContextFactory);
        transactionsByIdentity = new ConcurrentStringMap<>(2000,
                TransactionRegistry.ENCRYPTED_STRINGS[0],
                TransactionRegistry.ENCRYPTED_STRINGS[41],
                transactionContextFactory);
        // Built through createCache so that it has the same capacity and labels as the replacement
        // maps that updateTransactionIds creates.
        transactionIds = createCache(transactionContextFactory);
        configurations = new ConcurrentStringMap<>(500,
                TransactionRegistry.ENCRYPTED_STRINGS[0],
                TransactionRegistry.ENCRYPTED_STRINGS[36],
                transactionContextFactory);
        allTransactions = BoundedCollections.create(2500,
                TransactionRegistry.ENCRYPTED_STRINGS[0],
                TransactionRegistry.ENCRYPTED_STRINGS[43],transactionContextFactory);
        transactionsByComponentId = new ConcurrentStringMap<>(500,
                TransactionRegistry.ENCRYPTED_STRINGS[0],
                TransactionRegistry.ENCRYPTED_STRINGS[39],
                transactionContextFactory);
        reportedFlags = new ConcurrentStringMap<>(500, TransactionRegistry.ENCRYPTED_STRINGS[0], TransactionRegistry.ENCRYPTED_STRINGS[38], transactionContextFactory);
        // Registers for Counter updates only after every map is assigned, so update() never sees
        // an unset field.
        registerSelf();
        // When AFastMethodInterceptor.flowToggle is set, the shared TransactionMonitor.flowFlag is
        // left inverted from its value on entry. The loops below read that flag and stop after one
        // element while it is true.
        if (AFastMethodInterceptor.flowToggle)
        {
            TransactionMonitor.flowFlag = !flag;
        }
    }

    /**
     * Shared by the constructor and updateTransactionIds, so every id map has capacity 500 and the
     * same labels.
     */
    private ConcurrentStringMap<TransactionEntryPoint, ComponentId> createCache(
            AgentContext transactionContextFactory2)
    {
        return new ConcurrentStringMap<>(500,
                TransactionRegistry.ENCRYPTED_STRINGS[0], TransactionRegistry.ENCRYPTED_STRINGS[1],
                transactionContextFactory2);
    }

    /**
     * Protected so that a subclass can register differently or skip registration.
     */
    protected void registerSelf()
    {
        TransactionMonitor.registerObserver(this);
    }

    @Override
    public void setPollIntervalSeconds(int intervalSeconds)
    {
        // Stored even while backed off, so that ending a back-off reschedules with the newest
        // value.
        pollIntervalSeconds = intervalSeconds;
        // Reschedules only while not backed off. While backed off, the task keeps the report
        // interval, and this value takes effect when doDiscoveryCycle ends the back-off by calling
        // this method again.
        if ((!backedOff) && (refreshTask != null))
        {
            refreshTask.cancel(false);
            refreshTask = AgentConfiguration.getScheduler().schedule(
                    new DiscoveryTask(this, LOG), intervalSeconds, intervalSeconds, AgentTimeUnit.SECONDS);
            LOG.info(ENCRYPTED_STRINGS[28] + intervalSeconds + ENCRYPTED_STRINGS[29]);
        }
    }

    /**
     * Sets the interval used while discovery is backed off, in seconds.
     */
    @Override
    public void setReportIntervalSeconds(int intervalSeconds)
    {
        // Mirrors setPollIntervalSeconds: the task is rescheduled only while backed off, and
        // otherwise the stored value is used the next time back-off starts.
        reportIntervalSeconds = intervalSeconds;
        if ((backedOff) && (refreshTask != null))
        {
            refreshTask.cancel(false);
            refreshTask = AgentConfiguration.getScheduler().schedule(new DiscoveryTask(this, LOG),
                    intervalSeconds, intervalSeconds, AgentTimeUnit.SECONDS);
            LOG.info(ENCRYPTED_STRINGS[31] + intervalSeconds + ENCRYPTED_STRINGS[29]);
        }
    }

    /**
     * The scheduled task is cancelled whatever the argument; the boolean is only passed through to
     * cancel. Purge then drops cancelled tasks from the scheduler. Nothing here schedules a new
     * task.
     */
    public void setRefreshing(boolean enabled)
    {
        refreshTask.cancel(enabled);
        AgentConfiguration.getScheduler().purge();
    }

    @Override
    public void clearCaches()
    {
        // Empties every cache, including the exit-call registry. It does not touch backedOff,
        // emptyReportCount, discoveryEnabled or the scheduled task, so polling keeps its current
        // interval.
        transactionsByKey.clear();
        transactionsByComponentId.clear();
        transactionsById.clear();
        transactionsByIdentity.clear();
        pendingTransactions.clear();
        discoveredTransactions.clear();
        overflowTransactions.clear();
        configurations.clear();
        exitCallRegistry.clear();
        transactionIds.clear();
        transactionsByComponentId.clear();
        allTransactions.clear();
        ignoredKeys.clear();
        disabledKeys.clear();
        reportedFlags.clear();
    }

    @Override
    public void onStartup()
    {
    }

    @Override
    public CacheMap<TransactionEntryPoint, ComponentId> getTransactionIdMap()
    {
        // Returns whichever map is current. A caller that keeps the reference still holds the old
        // map after updateTransactionIds swaps in a new one.
        return transactionIds;
    }

    @Override
    public Collection<BusinessTransaction2> getAllTransactions()
    {
        // Returns the bounded field itself, so callers see later additions and removals.
        return allTransactions;
    }

    @Override
    public CacheMap<TransactionIdentity, BusinessTransaction2> getTransactionsByIdentity()
    {
        return transactionsByIdentity;
    }

    @Override
    public CacheMap<Long, BusinessTransaction2> getTransactionsById()
    {
        return transactionsById;
    }

    @Override
    public Collection<BusinessTransaction2> getTransactionsByComponentId()
    {
        return CollectionUtil.values(transactionsByComponentId);
    }

    @Override
    public BusinessTransaction2 findOrCreateTransaction(String hashName, TransactionEntryPointType matchrule,
                                                        DiscoveryNamingConfig namingConfig)
    {

        // Keyed with this agent's component id from the configuration channel, as
        // removeTransaction and discoverTransaction are.
        TransactionEntryPoint entryPoint = new TransactionEntryPoint(hashName, matchrule,
                configurationChannel.getComponentID());
        BusinessTransaction2 txn = transactionsByKey.get(entryPoint);
        if (LOG.isDebugEnabled())
        {
            LOG.debug(ENCRYPTED_STRINGS[12] + txn + ENCRYPTED_STRINGS[11] + hashName + " " + matchrule);
        }
        // Example: with a discovery limit of 50, 30 registered plus 20 pending gives 50, which is
        // not below 50. A missing BT is then not created and null is returned unless the limit is
        // disabled.
        int currentBTCount = getIdCount() + getPendingCount();
        boolean limitDisabled = TransactionMonitorService.getTransactionMonitor().isDiscoveryLimitDisabled();

        if ((txn == null) && ((limitDisabled) || (currentBTCount < getDiscoveryLimit())))
        {
            // discoverTransaction also returns null when the server has not yet assigned an id for
            // this entry point.
            txn = discoverTransaction(hashName, matchrule, namingConfig, entryPoint);
        }
        return txn;
    }

    @Override
    public Long findTransactionId(String hashName, TransactionEntryPointType matchrule)
    {

        TransactionEntryPoint entryPoint = new TransactionEntryPoint(hashName, matchrule,
                TransactionMonitorService.getComponentId());
        // Server-assigned ids are checked first; they may exist before any local BT has been built
        // for them.
        ComponentId returnVal = transactionIds.get(entryPoint);
        if (returnVal != null)
        {
            return returnVal.getValue();
        }
        // Now check for any BTs created locally

        BusinessTransaction2 localVal = transactionsByKey.get(entryPoint);
        if (null != localVal)
        {
            return localVal.getId();
        }
        return null;
    }

    /**
     * Like findOrCreateTransaction, but takes an existing entry point; one is computed when it is
     * null.
     */
    @Override
    public BusinessTransaction2 discoverTransaction(String hashName, TransactionEntryPointType matchrule,
                                                    DiscoveryNamingConfig namingConfig,
                                                    TransactionEntryPoint entryPoint)
    {

        // Stays null unless the server id map holds an id for the entry point, so an entry point
        // without an id yields null even if it is in transactionsByKey.
        BusinessTransaction2 txn = null;
        if (entryPoint == null)
        {
            entryPoint = new TransactionEntryPoint(hashName, matchrule, configurationChannel.getComponentID());
        }
        // Same lock as removeTransaction, so creating and removing a BT for one entry point cannot
        // interleave.
        synchronized (transactionsByKey)
        {
            ComponentId id = transactionIds.get(entryPoint);
            if (id != null)
            {
                LOG.info(ENCRYPTED_STRINGS[50] + id + ENCRYPTED_STRINGS[11] + hashName + " "
                        + matchrule);
                // Records the lookup with the monitor's discovery tracker before the registered
                // map is checked.
                TransactionMonitorService.getTransactionMonitor().getDiscoveryTracker().track(hashName, matchrule, false);
                txn = transactionsByKey.get(entryPoint);
                if (txn == null)
                {
                    if (AgentDebugEventSender.hasTransactionEventListeners)
                    {
                        AgentDebugEventSender.getInstance().onEvent(
                                new AgentDebugTransactionEvent(ENCRYPTED_STRINGS[32], hashName, matchrule,
                                        false, id.getValue().longValue()));
                    }
                    MatchCriteria match = new MatchCriteria();
                    match.setNamingConfig(namingConfig);

                    txn = new BusinessTransaction2(TransactionMonitorService.getComponentId(), matchrule, hashName,
                            match);
                    // The id goes on both the BT and its runtime config. The config's id is what
                    // the rest of the monitor reads.
                    txn.setId(id.getValue().longValue());
                    txn.getRuntimeConfig().setTransactionId(id.getValue().longValue());

                    // the configuration channel could have gotten its config before this
                    BTConfiguration config = configurations.get(id.getValue());

                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(ENCRYPTED_STRINGS[49] + config);
                    }
                    // A stored configuration supplies the SLA, the request thresholds, the stall
                    // configuration carried inside those thresholds, the data gatherer ids and the
                    // async config ids.
                    if (config != null)
                    {
                        txn.getRuntimeConfig().setSla(config.getSla());
                        txn.getRuntimeConfig().setRequestThresholds(config.getRequestThresholds());
                        txn.getRuntimeConfig()
                                .setStallConfig(config.getRequestThresholds().getStallConfig());
                        txn.setDataGathererIds(config.getDataGathererIds());
                        txn.setAsyncTransactionConfigIds(config.getAsyncTransactionConfigIds());
                    }

                    // putIfAbsent keeps an existing BT. For example, if id 7 is already mapped in
                    // transactionsById, that BT replaces the new one and is what gets filed by key
                    // and returned.
                    BusinessTransaction2 oldTxn = transactionsById.putIfAbsent(
                            id.getValue(), txn);
                    if (oldTxn != null)
                    {
                        txn = oldTxn;
                    }

                    BusinessTransaction2 oldTxn1 = transactionsByKey
                            .putIfAbsent(entryPoint, txn);
                    if (oldTxn1 != null)
                    {
                        txn = oldTxn1;
                    }

                    // The BT is added to allTransactions whether it was built here or found
                    // through putIfAbsent.
                    allTransactions.add(txn);
                    // Tells the kernel that the set of known BTs has changed.
                    AgentKernelLoader.getInstance().notifyConfigChanged();
                }
            }

            if (LOG.isDebugEnabled())
            {
                LOG.debug(ENCRYPTED_STRINGS[48] + txn + ENCRYPTED_STRINGS[11] + hashName + " "
                        + matchrule);
            }
        }

        return txn;
    }

    @Override
    public BusinessTransaction2 findByIdentity(long componentId, List<ComponentEntry> componentEntries)
    {
        // Builds a new TransactionIdentity as the lookup key, so a match depends on the identity's
        // equality over the component id and the entries.
        return transactionsByIdentity.get(new TransactionIdentity(componentId, componentEntries));
    }

    @Override
    public void removeTransaction(String hashName, TransactionEntryPointType matchrule)
    {

        TransactionEntryPoint entryPoint = new TransactionEntryPoint(hashName, matchrule,
                configurationChannel.getComponentID());
        // Read before taking the lock. The removals below use this value even if another thread
        // changed the map in between.
        BusinessTransaction2 entryPointVal = transactionsByKey.get(entryPoint);
        synchronized (transactionsByKey)
        {
            if (entryPointVal != null)
            {
                LOG.info(ENCRYPTED_STRINGS[55] + entryPoint + "");
                transactionsByKey.remove(entryPoint);
                transactionsById.remove(Long.valueOf(entryPointVal.getId()));
                allTransactions.remove(entryPointVal);

                // Unregisters the removed BT's runtime config once the BT is out of every map.
                entryPointVal.getRuntimeConfig().unregister();
            }
            // The server id is dropped even when no local BT existed, so a later
            // discoverTransaction for this entry point returns null until new ids arrive.
            transactionIds.remove(entryPoint);
        }
        // Empties the whole ignored set, not just this key, so every formerly ignored entry point
        // is treated as new until a discovery cycle refills the set.
        ignoredKeys.clear();
    }

    @Override
    public BusinessTransaction2 getTransaction(String hashName, DiscoveryNamingConfig namingConfig,
                                               TransactionEntryPointType matchrule,
                                               BusinessTransactionType type,
                                               ExitCallMetricCache exitCallMetricCache,
                                               long componentIdl)
    {
        // Non-forced lookups create new BTs in pendingTransactions, so the next discovery cycle
        // sends them.
        return resolveTransaction(false, hashName, namingConfig, matchrule, type, exitCallMetricCache,
            componentIdl);
    }

    /*
     * Same as getTransaction, but the new transaction goes to the discovered map.
     */
    @Override
    public BusinessTransaction2 getForcedTransaction(String hashName,
                                                     DiscoveryNamingConfig namingConfig,
                                                     TransactionEntryPointType matchrule,
                                                     BusinessTransactionType type,
                                                     ExitCallMetricCache exitCallMetricCache,
                                                     long componentId)
    {
        return resolveTransaction(true, hashName, namingConfig, matchrule, type, exitCallMetricCache,
                componentId);
    }
    /**
     * Shared body of getTransaction and getForcedTransaction. markDiscovered picks the target map
     * and is passed on to the metric cache when the entry point is excluded.
     */
    private BusinessTransaction2 resolveTransaction(boolean markDiscovered, String hashName,
                                                    DiscoveryNamingConfig namingConfig,
                                                    TransactionEntryPointType matchrule,
                                                    BusinessTransactionType type,
                                                    ExitCallMetricCache exitCallMetricCache,
                                                    long applicationId)
    {
        // Null or empty names never create a BT. The caller gets null.
        if (StringUtils.isEmpty(hashName))
        {
            if (LOG.isDebugEnabled())
            {
                // The new Exception is logged only for its stack trace, to show which caller
                // passed the empty name; it is never thrown.
                LOG.debug(ENCRYPTED_STRINGS[3]
                                + namingConfig + ENCRYPTED_STRINGS[2] + matchrule, new Exception());
            }

            return null;
        }

        MatchCriteria match = new MatchCriteria();
        match.setNamingConfig(namingConfig);
        TransactionEntryPoint entryPoint = new TransactionEntryPoint(hashName, matchrule, applicationId);

        // Excluded entry points get their BT from the caller's metric cache, and nothing is stored
        // in the registry.
        if (isExcluded(entryPoint))

        {
            return exitCallMetricCache.getTransaction(hashName, type, markDiscovered);
        }
        return getOrCreateFromMap(markDiscovered, entryPoint, match, matchrule, hashName, applicationId);
    }

    private BusinessTransaction2 getOrCreateFromMap(
            boolean isDiscoveredTransaction,
            TransactionEntryPoint entryPoint,
            MatchCriteria match, TransactionEntryPointType matchrule,
            String hashName, long applicationId)
    {

        // Forced lookups go to discoveredTransactions, and all other lookups go to
        // pendingTransactions.
        CacheMap<TransactionEntryPoint, BusinessTransaction2> map = isDiscoveredTransaction ? discoveredTransactions
                : pendingTransactions;

        BusinessTransaction2 retVal = map.get(entryPoint);
        if (retVal == null)
        {
            // The second get under the map's lock makes sure two threads racing on one entry point
            // end up with the same BT instance.
            synchronized (map)
            {
                retVal = map.get(entryPoint);
                if (retVal == null)
                {
                    retVal = new BusinessTransaction2(applicationId, matchrule,
                            hashName, match);
                    map.put(entryPoint, retVal);
                    // The debug event fires only for a newly created BT, never for one that
                    // already existed.
                    if (AgentDebugEventSender.hasTransactionEventListeners)
                    {
                        AgentDebugEventSender.getInstance().onEvent(
                                new AgentDebugTransactionEvent(ENCRYPTED_STRINGS[32], hashName, matchrule,
                                        false));
                    }
                }
            }
        }

        return retVal;
    }

    @Override
    public void promoteDiscovered(TransactionEntryPoint entryPoint)
    {
        moveDiscovered(entryPoint, true);
    }

    @Override
    public void demoteDiscovered(TransactionEntryPoint entryPoint)
    {
        moveDiscovered(entryPoint, false);
    }

    /**
     * The removal happens under the discovered map's lock, so only one caller obtains a given BT.
     * A demotion simply drops it.
     */
    private void moveDiscovered(TransactionEntryPoint entryPoint, boolean isPromotion)
    {

        BusinessTransaction2 retVal = null;
        synchronized (discoveredTransactions)
        {
            retVal = discoveredTransactions.get(entryPoint);
            if (retVal != null)
            {
                discoveredTransactions.remove(entryPoint);
            }
        }

        // A promotion uses put, not putIfAbsent, so it replaces any pending BT already stored
        // under the same entry point.
        if ((isPromotion) && (retVal != null))
        {
            synchronized (pendingTransactions)
            {
                pendingTransactions.put(entryPoint, retVal);
            }
        }
    }

    @Override
    public BusinessTransaction2 getCustomTransaction(String hashName, TransactionEntryPointType matchrule,
                                                     BusinessTransactionType type,
                                                     ExitCallMetricCache exitCallMetricCache,
                                                     long applicationId)
    {
        // Same flow as resolveTransaction, except that the match rule is a custom match point
        // named after hashName and the target is always the pending map.
        if (StringUtils.isEmpty(hashName))
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(ENCRYPTED_STRINGS[35], new Exception());
            }
            return null;
        }

        MatchCriteria match = new MatchCriteria();
        match.setMatchRule(new CustomMatchPointDefinition(hashName));

        TransactionEntryPoint entryPoint = new TransactionEntryPoint(hashName, matchrule, applicationId);

        if (isExcluded(entryPoint))

        {
            // Excluded custom entry points are always requested from the metric cache as not
            // discovered.
            return exitCallMetricCache.getTransaction(hashName, type, false);
        }

        // Double-checked creation under the pending map's lock, as in getOrCreateFromMap.
        BusinessTransaction2 retVal = pendingTransactions
                .get(entryPoint);

        if (retVal == null)
        {
            synchronized (pendingTransactions)
            {

                retVal = pendingTransactions
                        .get(entryPoint);
                if (retVal == null)
                {

                    retVal = new BusinessTransaction2(applicationId, matchrule, hashName,
                            match);

                    pendingTransactions.put(entryPoint, retVal);
                    if (AgentDebugEventSender.hasTransactionEventListeners)
                    {
                        AgentDebugEventSender.getInstance().onEvent(
                                new AgentDebugTransactionEvent(ENCRYPTED_STRINGS[32], hashName, matchrule,
                                        false));
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Returns true when the key is in the ignored set or the disabled set. Logging depends on the
     * debug level, but every path through a matching key ends in true.
     */
    protected boolean isExcluded(TransactionEntryPoint key)
    {
        // One fixed name from the table is never excluded, whatever the two sets contain.
        if (key.getName().equals(ENCRYPTED_STRINGS[10]))
        {
            return false;
        }

        boolean containsKey = ignoredKeys.containsKey(key);
        if (containsKey || disabledKeys.containsKey(key))
        {
            if (LOG.isDebugEnabled())
            {
                if (containsKey)
                {
                    LOG.debug(ENCRYPTED_STRINGS[8] + key.getName() + ""
                            + key.getType() + ENCRYPTED_STRINGS[9]);
                    if (!TransactionMonitor.flowFlag)
                    {
                        return true;
                    }
                }
                LOG.debug(ENCRYPTED_STRINGS[7] + key.getName() + ""
                        + key.getType() + ENCRYPTED_STRINGS[9]);
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to an overflow transaction when the overflow map is full.
     */
    @Override
    public BusinessTransaction2 getOrCreateByIdentity(String hashName,
                                                      TransactionEntryPointType matchrule, long applicationId,
                                                      List<ComponentEntry> entries)
    {

        // Same empty-name rule as the other lookups.
        if (StringUtils.isEmpty(hashName))
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(ENCRYPTED_STRINGS[35], new Exception());
            }
            return null;
        }

        MatchCriteria match = new MatchCriteria();
        match.setMatchRule(new CustomMatchPointDefinition(hashName));

        // The component entries are part of the key, so one name with different entries yields
        // separate overflow BTs.
        TransactionEntryPoint entryPoint = new TransactionEntryPoint(hashName, matchrule, applicationId, entries);

        BusinessTransaction2 retval = overflowTransactions.get(entryPoint);

        if (retval == null)
        {
            synchronized (overflowTransactions)
            {
                retval = overflowTransactions.get(entryPoint);
                if (retval == null)
                {
                    retval = new BusinessTransaction2(applicationId, matchrule, hashName,
                            match);
                    // The bounded map reports a full bound as a RuntimeException whose cause is
                    // BoundedCollectionException.
                    try
                    {
                        overflowTransactions.put(entryPoint, retval);
                    }
                    catch (RuntimeException e)
                    {
                        if (e.getCause() instanceof BoundedCollectionException)
                        {
                            // The fallback BT comes from the context's metric cache, is flagged as
                            // overflow and is not stored here, so every later call for this key
                            // retries the put.
                            BusinessTransaction2 txn = transactionContextFactory.getMetricCache().getTransaction(hashName, null, false);
                            txn.setOverflow(true);
                            return txn;
                        }
                        else
                        {
                            // Failures that do not come from the bound are rethrown unchanged.
                            throw e;
                        }
                    }
                    if (AgentDebugEventSender.hasTransactionEventListeners)
                    {
                        AgentDebugEventSender.getInstance().onEvent(
                                new AgentDebugTransactionEvent(ENCRYPTED_STRINGS[34], hashName, matchrule,
                                        false));
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Falls back to an overflow transaction when the overflow map is full.
     */
    @Override
    public BusinessTransaction2 getOrCreateByIdentityConfig(String hashName,
                                                      DiscoveryNamingConfig namingConfig,
                                                      TransactionEntryPointType matchrule, long applicationId,
                                                      List<ComponentEntry> entries)
    {

        if (StringUtils.isEmpty(hashName))
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(ENCRYPTED_STRINGS[3]
                                + namingConfig + ENCRYPTED_STRINGS[2] + matchrule, new Exception());
            }
            return null;
        }

        // Differs from getOrCreateByIdentity only in the match criteria: it uses the caller's
        // naming config instead of a custom match point.
        MatchCriteria match = new MatchCriteria();
        match.setNamingConfig(namingConfig);

        TransactionEntryPoint entryPoint = new TransactionEntryPoint(hashName, matchrule, applicationId, entries);

        BusinessTransaction2 retval = overflowTransactions.get(entryPoint);

        if (retval == null)
        {
            synchronized (overflowTransactions)
            {
                retval = overflowTransactions.get(entryPoint);
                if (retval == null)
                {
                    retval = new BusinessTransaction2(applicationId, matchrule, hashName,
                            match);
                    try
                    {
                        overflowTransactions.put(entryPoint, retval);
                    }
                    catch (RuntimeException e)
                    {
                        if (e.getCause() instanceof BoundedCollectionException)
                        {
                            BusinessTransaction2 txn = transactionContextFactory.getMetricCache().getTransaction(hashName, null, false);
                            txn.setOverflow(true);
                            return txn;
                        }
                        else
                        {
                            throw e;
                        }
                    }
                    if (AgentDebugEventSender.hasTransactionEventListeners)
                    {
                        AgentDebugEventSender.getInstance().onEvent(
                                new AgentDebugTransactionEvent(ENCRYPTED_STRINGS[34], hashName, matchrule,
                                        false));
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Files a BT under an identity if no BT is there yet. It returns null when the identity is
     * already taken, and callers then read the existing entry instead.
     */
    private BusinessTransaction2 registerByIdentity(BusinessTransaction2 val, TransactionIdentity identity)
    {
        synchronized (transactionsByIdentity)
        {
            // The check and the put share the identity map's lock, so the first thread to register
            // an identity wins.
            if (transactionsByIdentity.get(identity) == null)
            {
                transactionsByIdentity.put(identity, val);
            }
            else
            {
                return null;
            }

            if (AgentDebugEventSender.hasTransactionEventListeners)
            {
                AgentDebugEventSender.getInstance().onEvent(
                        new AgentDebugTransactionEvent(ENCRYPTED_STRINGS[34], val.getName(), val
                                .getEntryPointType(), false, val.getId()));
            }

            // Added to allTransactions only on a successful registration, so a lost race leaves no
            // duplicate there.
            allTransactions.add(val);

            // the configuration channel could have gotten its config before
            // this
            long id = val.getId();
            BTConfiguration config = configurations
                    .get(id);
            if (config != null)
            {
                // applyConfiguration walks transactionsByIdentity, which already holds val at this
                // point, so val gets the stored configuration too.
                applyConfiguration(id, config);
                if (!TransactionMonitor.flowFlag) {
                    return val;
                }
            }
            if (LOG.isDebugEnabled())
            {
                LOG.debug(ENCRYPTED_STRINGS[33] + id);
            }
            return val;
        }
    }

    @Override
    public BusinessTransaction2 getByComponentId(long componentId)
    {
        return transactionsByComponentId.get(componentId);
    }

    @Override
    public BusinessTransaction2 getOrCreateByComponentId(long componentId,
                                                         List<ComponentEntry> entries)
    {
        // Builds a candidate BT only when none is mapped. registerByIdentity decides whether it is
        // actually used.
        TransactionIdentity identity = new TransactionIdentity(componentId, entries);
        BusinessTransaction2 val = transactionsByIdentity.get(identity);
        if (val == null)
        {
            val = new BusinessTransaction2(componentId);
        }
        // A non-null result means this call registered the BT, so the entries are attached and the
        // transaction listener is told once.
        BusinessTransaction2 registered = registerByIdentity(val, identity);
        if (registered != null)
        {
            registered.setEntries(entries);
            registered.getRuntimeConfig().setComponentEntries(entries);
            TransactionMonitorService.getTransactionMonitor().getTransactionListener().onRegistered(registered);
            return registered;
        }
        // The identity already had a BT, either found above or registered by another thread first,
        // and that BT is returned without notifying the listener again.
        return transactionsByIdentity.get(identity);
    }

    @Override
    public BusinessTransaction2 getOrCreateByComponentIdFromCache(long componentId)
    {
        // Unlocked fast path. The check is repeated under the lock, so only one BT is ever built
        // per component id.
        if (!transactionsByComponentId.containsKey(componentId))
        {
            synchronized (transactionsByComponentId)
            {
                if (transactionsByComponentId.containsKey(componentId))
                {
                    return getByComponentId(componentId);
                }
                BusinessTransaction2 val = new BusinessTransaction2(componentId);

                // Only the SLA, the thresholds and the stall configuration are copied here. Data
                // gatherer and async ids are not.
                BTConfiguration config = configurations
                        .get(componentId);
                if (config != null)
                {
                    val.getRuntimeConfig().setSla(config.getSla());
                    val.getRuntimeConfig().setRequestThresholds(config.getRequestThresholds());
                    val.getRuntimeConfig().setStallConfig(
                            config.getRequestThresholds().getStallConfig());
                }
                // Defaults are applied after the stored config so that the runtime config is
                // complete even when no configuration exists for this id.
                val.getRuntimeConfig().applyDefaults();
                transactionsByComponentId.put(componentId, val);

                return val;
            }
        }
        return getByComponentId(componentId);
    }

    /**
     * Adds an unreported flag for the given component id; an existing entry is left as it is.
     * @param componentId The component id to mark.
     */
    @Override
    public void markReported(long componentId)
    {
        // If an entry already exists there is no need to create a new one.
        if (reportedFlags.containsKey(componentId))
        {
            return;
        }

        // The containsKey test is only a shortcut. putIfAbsent still keeps the first flag if two
        // threads arrive together. An unset flag makes findUnreportedIds pick the id up in the
        // next cycle.
        reportedFlags.putIfAbsent(componentId, new BooleanFlag(Boolean.FALSE.booleanValue()));
    }

    @Override
    public ExitCallRegistry getExitCallRegistry()
    {
        return exitCallRegistry;
    }

    @Override
    public ExitCallRegistry2 getExitCallReporter()
    {
        return exitCallReporter;
    }

    /**
     * Stores the configuration for a BT id so that BTs created later can use it, and applies it to
     * the BTs already known.
     */
    @Override
    public void updateConfiguration(Long componentId, SLA sla,
                                    BTRequestThresholds requestThresholds,
                                    StallConfiguration stallConfiguration,
                                    long[] asyncTransactionConfigIds)
    {
        // The get-or-create means a configuration can be stored before any BT with this id exists.
        // The creation paths read it later.
        BTConfiguration config = configurations
                .get(componentId);
        if (config == null)
        {
            config = new BTConfiguration();

            configurations.put(componentId, config);
        }
        config.setSla(sla);
        // The stall configuration is stored on the caller's thresholds object. A null
        // requestThresholds therefore fails here, before anything else is updated.
        requestThresholds.setStallConfig(stallConfiguration);
        config.setRequestThresholds(requestThresholds);

        config.setAsyncTransactionConfigIds(asyncTransactionConfigIds);

        if (LOG.isDebugEnabled())
        {
            LOG.debug(ENCRYPTED_STRINGS[4] + componentId);
        }
        // Applies the new values at once, but only to BTs in the identity and component-id maps.
        // BTs in the key and id maps took their configuration when they were created.
        applyConfiguration(componentId.longValue(), config);

    }

    @Override
    public void setDataGathererIds(Long componentId, long[] ids)
    {
        // Only stored. BTs that already exist pick these ids up on the next applyConfiguration for
        // the id.
        BTConfiguration config = configurations
                .get(componentId);
        if (config == null)
        {
            config = new BTConfiguration();
            configurations.put(componentId, config);
        }
        config.setDataGathererIds(ids);
    }

    @Override
    public void setAsyncTransactionConfigIds(Long componentId, long[] ids)
    {
        // Only stored, like setDataGathererIds.
        BTConfiguration config = configurations
                .get(componentId);
        if (config == null)
        {
            config = new BTConfiguration();
            configurations.put(componentId, config);
        }
        config.setAsyncTransactionConfigIds(ids);
    }

    /**
     * Main transaction discovery code
     */
    @Override
    public void runDiscoveryCycle()
    {
        // Catches Throwable, so no failure of a cycle escapes to the scheduler.
        try
        {
            doDiscoveryCycle();
        }
        catch (Throwable t)
        {
            LOG.warn(ENCRYPTED_STRINGS[54], t);
        }
    }

    /**
     * Synchronized on the instance, so a slow fetch cannot overlap the next scheduled run.
     */
    private synchronized void doDiscoveryCycle()
    {
        // Read once at the start. While it is true, each loop in this cycle and in the helpers
        // stops after its first element.
        boolean flag = TransactionMonitor.flowFlag;
        // Nothing is sent until the configuration channel is initialized and the agent is enabled.
        // No state changes in that case.
        if (!configurationChannel.isInitializedAndAgentEnabled())
        {
            LOG.debug(ENCRYPTED_STRINGS[61]);
            return;
        }

        if (!discoveryEnabled)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(ENCRYPTED_STRINGS[60]);
            }
            return;
        }

        // Holds the controller DTO form of every pending and overflow BT, because the fetcher
        // sends DTOs, not the local objects.
        List transactions = new ArrayList();
        CacheIterator iter = pendingTransactions
                .valueIterator();
        for (; iter.hasNext(); )
        {
            transactions
                    .add(((BusinessTransaction2) iter.next()).toBusinessTransaction());
            if (flag)
            {
                break;
            }
        }
        iter = overflowTransactions.valueIterator();
        for (; iter.hasNext(); )
        {
            transactions
                    .add(((BusinessTransaction2) iter.next()).toBusinessTransaction());
            if (flag)
            {
                break;
            }
        }

        long[] componentIds = findUnreportedIds();

        // An idle cycle returns before any server call and leaves the back-off state and
        // emptyReportCount unchanged.
        if ((transactions.size() == 0)
                && (!exitCallRegistry.hasPending())
                && (exitCallRegistry.getPending().size() == 0)
                && (componentIds.length == 0))
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace(ENCRYPTED_STRINGS[57]);
            }
            return;
        }

        DiscoveryResult results;
        try
        {
            // A single request carries both the candidate transactions and the component ids that
            // still need reporting.
            results = transactionDiscoverer.fetchBusinessTransactions(transactions, componentIds);

            // no results to process
            if (results == null)
            {
                // On a null result the component ids stay unreported and are sent again in the
                // next cycle.
                return;
            }
            // Ids are marked as reported as soon as a result arrives, before the result is
            // processed, so a later failure in this method does not resend them.
            for (long componentId : componentIds)
            {
                reportedFlags.put(
                        componentId, new BooleanFlag(true));
                if (flag)
                {
                    break;
                }
            }
            // Ignored, disabled and discovered lists, and the back-off logic, are handled only
            // when this cycle sent transactions.
            if (!transactions.isEmpty())
            {

                Collection<BusinessTransaction> ignored = results.getIgnored();

                // The ignored set always mirrors the latest answer: it is replaced when the server
                // lists ignored BTs and emptied when it lists none.
                if ((ignored != null) && (ignored.size() > 0))
                {
                    replaceIgnoredTransactions(ignored);
                    if (flag)
                    {
                        ignoredKeys.clear();
                    }
                }
                else
                {
                    ignoredKeys.clear();
                }
                // Disabled BTs are added to disabledKeys and taken out of the pending and overflow
                // maps, so they are not sent again.
                Collection<BusinessTransaction> disabled = results.getDisabled();
                if ((disabled != null) && (disabled.size() > 0))
                {
                    addDisabledTransactions(disabled);
                }

                Collection<BusinessTransaction> serverTxns = results
                        .getDiscovered();

                if ((serverTxns != null) && (serverTxns.size() > 0))
                {
                    // The server list is filtered to entries with positive ids, and the client
                    // list keeps everything that was sent. mergePending returns the names of
                    // pending BTs that got an id.
                    List<String> discovered = mergePending(
                            toKeyedMap(serverTxns, false),
                            toKeyedMap(transactions, true));
                    // report the new BTs
                    reporter.reportDiscovered(discovered);
                    // New BTs arriving while backed off restore the poll interval.
                    // setPollIntervalSeconds reschedules because backedOff was cleared first.
                    if (backedOff)
                    {
                        backedOff = false;
                        emptyReportCount = 0;
                        setPollIntervalSeconds(pollIntervalSeconds);
                    }
                }
                else
                {
                    // Example: if the server still lists ignored BTs, empty answers 1 to 9 only
                    // log, and the 10th (or any later one before a reset) backs off. An empty
                    // answer with no ignored BTs backs off at once.
                    emptyReportCount += 1;
                    boolean hasIgnored = (results.getIgnored() != null)
                            && (results.getIgnored().size() > 0);
                    if ((emptyReportCount < 10) && (hasIgnored))
                    {
                        LOG.info(ENCRYPTED_STRINGS[56]);
                    }
                    if ((emptyReportCount >= 10) || (!hasIgnored) || (flag))
                    {
                        if (!backedOff)
                        {
                            // back off to the report interval
                            refreshTask.cancel(false);
                            // The old task is cancelled without being replaced at the poll
                            // interval. The new task uses reportIntervalSeconds, which is 300 s by
                            // default.
                            LOG.info(ENCRYPTED_STRINGS[59] + reportIntervalSeconds + ENCRYPTED_STRINGS[29]);
                            refreshTask = AgentConfiguration
                                    .getScheduler().schedule(
                                            new DiscoveryTask(this, LOG),
                                            reportIntervalSeconds, reportIntervalSeconds,
                                            AgentTimeUnit.SECONDS);
                            backedOff = true;
                        }
                    }
                }
                // Reached on every cycle that sent transactions, whether or not any were
                // discovered.
                AgentKernelLoader.getInstance().notifyConfigChanged();
            }

            // The exit-call side of the result is processed on every non-null result, even when no
            // transactions were sent.
            exitCallReporter.processUpdate(results);
        }
        catch (Exception e)
        {
            // Any failure after the fetch is logged and the cycle ends. Component ids marked
            // earlier stay marked.
            LOG.warn(ENCRYPTED_STRINGS[58], e);
            return;
        }
    }

    private void addDisabledTransactions(Collection<BusinessTransaction> collection)
    {

        boolean flag = TransactionMonitor.flowFlag;
        for (BusinessTransaction btr : collection)
        {
            LOG.info(ENCRYPTED_STRINGS[30]
                    + btr.getInternalName() + " " + btr.getEntryPointType());
            TransactionEntryPoint entryPoint = new TransactionEntryPoint(
                    btr.getInternalName(), btr.getEntryPointType(),
                    btr.getComponentId());
            // The key uses the server's component id, so it matches local pending or overflow keys
            // only when the ids agree.
            disabledKeys.put(entryPoint, "");
            // remove it from the pending and overflow transactions
            pendingTransactions.remove(entryPoint);
            overflowTransactions.remove(entryPoint);
            if (flag)
            {
                break;
            }
        }

    }

    @Override
    public Collection<TransactionEntryPoint> getDisabledKeys()
    {
        // Returns the key collection of the disabled map; the contents come from the server's
        // disabled lists.
        return disabledKeys.keys();
    }

    /**
     * Flushes the ignored keys and refills them from the collection provided.
     */
    protected void replaceIgnoredTransactions(
            Collection<BusinessTransaction> transactions)
    {
        boolean flag = TransactionMonitor.flowFlag;
        // Cleared before the refill, so entry points missing from the latest answer stop being
        // excluded.
        ignoredKeys.clear();
        for (BusinessTransaction btr : transactions)
        {
            LOG.info(ENCRYPTED_STRINGS[6]
                    + btr.getInternalName() + " " + btr.getEntryPointType());
            ignoredKeys.put(new TransactionEntryPoint(btr
                    .getInternalName(),
                    btr.getEntryPointType(), btr.getComponentId()), "");
            if (flag)
            {
                break;
            }
        }
    }

    /**
     * Collects the component ids whose flag is not set yet.
     */
    private long[] findUnreportedIds()
    {
        // Collects ids whose flag is still unset. It returns an empty array, never null, so
        // callers can read the length directly.
        boolean flag = TransactionMonitor.flowFlag;

        List<Long> toBeGathered = null;
        CacheIterator iterator = reportedFlags.keyIterator();
        while (iterator.hasNext())
        {
            Long key = (Long) iterator.next();
            BooleanFlag reported = reportedFlags
                    .get(key);
            if (!reported.isSet())
            {
                // The list is created only when the first unset flag is found, so a cycle with
                // nothing to report allocates nothing here.
                if (toBeGathered == null)
                {
                    toBeGathered = new ArrayList();
                }
                toBeGathered.add(key);
            }
            if (flag)
            {
                break;
            }
        }
        if (toBeGathered != null)
        {
            return CollectionUtil
                    .toLongArray(toBeGathered);
        }
        return new long[0];

    }

    /**
     * Replaces the id map with the registered transactions of this component.
     *
     * @param registeredTransactions
     */
    @Override
    public void updateTransactionIds(Collection<BusinessTransaction> registeredTransactions)
    {
        boolean flag = TransactionMonitor.flowFlag;
        Map<TransactionEntryPoint, ComponentId> map = new HashMap<TransactionEntryPoint, ComponentId>();

        for (BusinessTransaction btr : registeredTransactions)
        {
            // Only BTs for this agent's component are kept; entries for other components are
            // skipped.
            if (btr.getComponentId() == configurationChannel.getComponentID())
            {
                TransactionEntryPoint entryPoint = new TransactionEntryPoint(
                        btr.getInternalName(),
                        btr.getEntryPointType(), btr.getComponentId());

                // Ids must be positive. For example, an id of 0 is logged as a warning and left
                // out, so that entry point has no server id until a later update.
                if (btr.getId() > 0)
                {
                    map.put(entryPoint, new ComponentId(btr
                            .getId()));
                }
                if ((btr.getId() <= 0) || (flag))
                {
                    LOG.warn(ENCRYPTED_STRINGS[52] + btr.getInternalName() + ENCRYPTED_STRINGS[53] + btr.getId() + "");
                }
            }
            if (flag)
            {
                break;
            }
        }
        // fill a local map first so that other threads only see the complete one
        ConcurrentStringMap<TransactionEntryPoint, ComponentId> freshIds = createCache(transactionContextFactory);
        freshIds.putAll(map);
        // Threads that already read the old map keep using it; new lookups see the complete new
        // one.
        transactionIds = freshIds;
        if (LOG.isDebugEnabled())
        {
            LOG.debug(ENCRYPTED_STRINGS[51] + transactionIds);
        }
    }

    /**
     * Moves the pending and overflow transactions that the server returned into the registered maps.
     *
     * @param server transactions returned by the server
     * @param client transactions sent by this agent
     * @return names of the pending transactions that got an id
     */
    private List<String> mergePending(Map<TransactionEntryPoint, BusinessTransaction2> server,
                                      Map<TransactionEntryPoint, BusinessTransaction2> client)
    {
        // Both loops iterate the live maps while removing from them. A pending or overflow entry
        // without a positive server id stays put for the next cycle.
        boolean flag = TransactionMonitor.flowFlag;
        List<String> names = new ArrayList<String>();
        // find server provided BTs that match pending
        CacheIterator btIter = pendingTransactions
                .keyIterator();
        for (; btIter.hasNext(); )
        {
            TransactionEntryPoint key = (TransactionEntryPoint) btIter.next();
            // A missing server entry means the server returned no positive id for this entry point
            // this time.
            BusinessTransaction2 retval = server.get(key);
            if (retval == null)
            {
                if (AgentDebugEventSender.hasTransactionEventListeners)
                {
                    AgentDebugEventSender.getInstance().onEvent(
                            new AgentDebugTransactionEvent(
                                    ENCRYPTED_STRINGS[17], key.getName(),
                                    key.getType(), false));
                }
                // The debug message covers the case where neither side listed the key; the info
                // message after it logs the miss in either case.
                if (client.get(key) == null)
                {
                    // neither provided
                    LOG.debug(ENCRYPTED_STRINGS[14] + key
                            + ENCRYPTED_STRINGS[24]);
                    if (!flag)
                    {
                        continue;
                    }
                }
                LOG.info(ENCRYPTED_STRINGS[14] + key
                        + ENCRYPTED_STRINGS[18]);
                if (!flag)
                {
                    continue;
                }
            }
            if (AgentDebugEventSender.hasTransactionEventListeners)
            {
                AgentDebugEventSender.getInstance().onEvent(
                        new AgentDebugTransactionEvent(ENCRYPTED_STRINGS[26], retval
                                .getName(), retval.getEntryPointType(), false, retval.getId()));
            }
            // The local BT is kept and only takes the server's id, so references that request
            // threads already hold stay valid.
            BusinessTransaction2 local = pendingTransactions
                    .get(key);
            long componentId = retval.getId();
            local.setId(componentId);
            LOG.info(ENCRYPTED_STRINGS[21] + local.getName()
                    + ENCRYPTED_STRINGS[22] + componentId + "");
            names.add(local.getName());
            // update it in the maps
            pendingTransactions.remove(key);
            transactionsByKey.put(key, local);
            transactionsById.put(componentId, local);
            allTransactions.add(local);
            local.getRuntimeConfig().setTransactionId(componentId);

            // Applies any configuration that arrived before the id, with the same fields
            // discoverTransaction copies.
            BTConfiguration config = configurations
                    .get(componentId);
            if (config != null)
            {
                local.getRuntimeConfig().setSla(config.getSla());
                local.getRuntimeConfig().setRequestThresholds(config.getRequestThresholds());
                local.getRuntimeConfig().setStallConfig(config.getRequestThresholds().getStallConfig());
                local.setDataGathererIds(config.getDataGathererIds());
                local.setAsyncTransactionConfigIds(config.getAsyncTransactionConfigIds());
            }

            if (flag)
            {
                break;
            }
        }

        // find server provided BTs that match overflow
        CacheIterator overflowIter = overflowTransactions.keyIterator();
        // Overflow BTs that got an id are filed by identity (server id plus component entries),
        // not by entry point.
        for (; overflowIter.hasNext(); )
        {
            TransactionEntryPoint key = (TransactionEntryPoint) overflowIter.next();
            BusinessTransaction2 retval = server.get(key);
            if (retval == null)
            {
                if (AgentDebugEventSender.hasTransactionEventListeners)
                {
                    AgentDebugEventSender.getInstance().onEvent(
                            new AgentDebugTransactionEvent(
                                    ENCRYPTED_STRINGS[17], key.getName(),
                                    key.getType(), false));
                }
                LOG.info(ENCRYPTED_STRINGS[16] + key
                        + ENCRYPTED_STRINGS[25]);
                if (!flag)
                {
                    continue;
                }
            }
            if (AgentDebugEventSender.hasTransactionEventListeners)
            {
                AgentDebugEventSender.getInstance().onEvent(
                        new AgentDebugTransactionEvent(ENCRYPTED_STRINGS[26], retval
                                .getName(), retval.getEntryPointType(), false, retval.getId()));
            }
            BusinessTransaction2 local = overflowTransactions
                    .get(key);
            long componentId = retval.getId();
            local.setId(componentId);
            // update it in the maps
            overflowTransactions.remove(key);
            // The identity is built from the server id and the key's details, which are the
            // component entries given in getOrCreateByIdentity.
            TransactionIdentity identity = new TransactionIdentity(componentId, key
                    .getDetails());
            if (transactionsByIdentity.get(identity) == null)
            {
                // When another BT already holds the identity, the local one is dropped, having
                // already been removed from the overflow map, and only a log line remains.
                BusinessTransaction2 returnVal = registerByIdentity(local, identity);
                if (returnVal != null)
                {
                    LOG.info(ENCRYPTED_STRINGS[23] + local.getName()
                            + ENCRYPTED_STRINGS[20]);

                    returnVal.getRuntimeConfig().setTransactionId(local.getId());
                }
                if ((returnVal == null) || (flag))
                {
                    LOG.info(ENCRYPTED_STRINGS[13] + local.getName()
                            + ENCRYPTED_STRINGS[15]);
                }
                if (!flag)
                {
                    continue;
                }
            }
            LOG.info(ENCRYPTED_STRINGS[13] + local.getName()
                    + ENCRYPTED_STRINGS[19]);

            if (flag)
            {
                break;
            }
        }
        return names;
    }

    /**
     * With provideClientIds true, every BT is kept, since those are the ones this agent sent. With
     * false, entries without a positive id are logged as errors and left out.
     */
    private Map<TransactionEntryPoint, BusinessTransaction2> toKeyedMap(
            Collection<BusinessTransaction> collection, boolean provideClientIds)
    {

        boolean flag = TransactionMonitor.flowFlag;
        Map<TransactionEntryPoint, BusinessTransaction2> map = CollectionUtil.newMap();
        for (BusinessTransaction serverBtr : collection)
        {

            // Example: a server entry with id -1 is logged and left out, so the matching pending
            // BT stays pending.
            if ((provideClientIds) || (serverBtr.getId() > 0))
            {
                map.put(new TransactionEntryPoint(
                        serverBtr.getInternalName(), serverBtr
                        .getEntryPointType(), serverBtr.getComponentId()),
                        BusinessTransaction2.from(serverBtr));
            }
            if (((!provideClientIds) && (serverBtr.getId() <= 0)) || (flag))
            {
                LOG.error(ENCRYPTED_STRINGS[5]
                        + serverBtr.getId() + " " + serverBtr.getInternalName()
                        + " " + serverBtr.getEntryPointType());
            }

            if (flag)
            {
                break;
            }
        }
        return map;
    }

    /**
     * Used together with getIdCount for the discovery-limit check in findOrCreateTransaction.
     */
    @Override
    public int getPendingCount()
    {
        return pendingTransactions.count();
    }

    @Override
    public int getIdCount()
    {
        return transactionsById.count();
    }

    @Override
    public BusinessTransaction2 getById(Long id)
    {
        return transactionsById.get(id);
    }

    /**
     * Scans both maps in full and updates every BT whose id matches. The cost grows with map size,
     * and BTs that only live in the key and id maps are not touched.
     */
    @Override
    public void applyConfiguration(long id, BTConfiguration config)
    {

        boolean flag = TransactionMonitor.flowFlag;
        CacheIterator valueIter = transactionsByIdentity
                .valueIterator();
        for (; valueIter.hasNext(); )
        {
            BusinessTransaction2 val = (BusinessTransaction2) valueIter.next();
            if (val.getId() == id)
            {
                val.getRuntimeConfig().setSla(config.getSla());
                val.getRuntimeConfig().setRequestThresholds(config.getRequestThresholds());
                val
                        .getRuntimeConfig()
                        .setStallConfig(config.getRequestThresholds().getStallConfig());
                val.setDataGathererIds(config.getDataGathererIds());
                val.setAsyncTransactionConfigIds(config.getAsyncTransactionConfigIds());
            }
            if (flag)
            {
                break;
            }
        }
        // BTs in the component-id map get the same fields except the async transaction config ids.
        valueIter = transactionsByComponentId.valueIterator();
        for (; valueIter.hasNext(); )
        {
            BusinessTransaction2 val = (BusinessTransaction2) valueIter.next();
            if (val.getId() == id)
            {
                val.getRuntimeConfig().setSla(config.getSla());
                val.getRuntimeConfig().setRequestThresholds(config.getRequestThresholds());
                val
                        .getRuntimeConfig()
                        .setStallConfig(config.getRequestThresholds().getStallConfig());
                val.setDataGathererIds(config.getDataGathererIds());
            }
            if (flag)
            {
                break;
            }
        }

    }

    @Override
    public Collection<Long> getTransactionIds()
    {
        // The key collection of the id map, one entry per registered server id.
        return transactionsById.keys();
    }

    @Override
    public void setDiscoveryEnabled(boolean enable)
    {
        // Read at the start of each cycle. A cycle already running finishes even after discovery
        // is turned off.
        discoveryEnabled = enable;
    }

    protected int getDiscoveryLimit()
    {
        // Read from the monitor's service host on each call, so each of the four bounded maps
        // takes the value current at construction.
        return TransactionMonitorService.getTransactionMonitor().serviceHost.getLimit();
    }

    /**
     * Changing the capacity moves the point at which overflowTransactions throws, and with it when
     * callers start getting overflow fallback BTs.
     */
    protected void setOverflowCapacity(int size)
    {
        ((ConcurrentStringMap) overflowTransactions).setCapacity(size);
    }

    /**
     * Only Counter arguments act. Their value becomes the new bound of the pending, by-key and
     * by-id maps, and the discovered map keeps its original bound.
     */
    public void update(Observable o, Object arg)
    {
        if ((arg instanceof Counter))
        {
            int countlimit = ((Counter) arg).getValue();
            LOG.info(ENCRYPTED_STRINGS[27] + Integer.toString(countlimit));
            if (pendingTransactions != null)
            {
                ((Bounded) pendingTransactions).setBound(countlimit);
            }
            if (transactionsByKey != null)
            {
                ((Bounded) transactionsByKey).setBound(countlimit);
            }
            if (transactionsById != null)
            {
                ((Bounded) transactionsById).setBound(countlimit);
            }
        }
    }

    /**
     * A one-character input has that character XORed with a fixed value. Any other input comes
     * back as its plain char array.
     */
    private static char[] ENC(String s)
    {
        char[] tmp = s.toCharArray();
        if (tmp.length == 1) {
            tmp[0] = (char)(tmp[0] ^ 113);
        }
        return tmp;
    }

    /**
     * XORs each character, in place, with one of five key characters picked by its index modulo 5,
     * then builds a string from the result.
     */
    private static String decode(char tmp[]) {
        final int len = tmp.length;
        for (int i=0;i<len;i++) {
            char ch=tmp[i];
            switch (i%5) {
                case 0:ch=(char)(ch^'w');break;
                case 1:ch=(char)(ch^'q');break;
                case 2:ch=(char)(ch^'"');break;
                case 3:ch=(char)(ch^'r');break;
                default:ch=(char)(ch^'q');break;
            }
            tmp[i]=ch;
        }
        // Interned, so equal texts from the table share one String instance.
        return new String(tmp).intern();
    }
}
