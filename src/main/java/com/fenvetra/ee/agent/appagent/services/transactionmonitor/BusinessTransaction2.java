/*
 * Holds the agent's view of one business transaction: its identity (component id, entry point
 * type, internal name and numeric id), its match criteria and match rule, its data-gatherer and
 * async config ids, its state flags, and per-transaction helpers for metrics, snapshots and exit
 * calls. Static converters turn controller DTOs into this type and back. Only the single-DTO
 * converter also copies the data-gatherer and async ids. Setting the id through setId or through
 * the id-taking constructors asks the sampling service about that id, so the sampled flag follows
 * the id. Most remaining methods are thin delegating accessors for the two implemented interfaces.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernelLoader;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionSamplingService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.Settings;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;
import com.fenvetra.ee.util.HashUtil;
import com.fenvetra.ee.util.javaspecific.JavaClock;
import com.fenvetra.ee.util.javaspecific.JavaLongHolder;
import com.fenvetra.ee.util.spi.Clock;
import com.fenvetra.ee.util.spi.LongHolder;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;

/**
 * Agent-side representation of a business transaction.
 */
public class BusinessTransaction2 implements TransactionConfig, BusinessTransactionContext
{
    private static final Logger logger = Logger.getLogger(decodeString(prepareChars("")));

    /**
     * A single clock shared by all instances; it stamps creationTime once, when each object is
     * built.
     */
    private static final Clock clock = new JavaClock(0L);

    /**
     * An id of 0 means the transaction has no id yet: hasId, isRegistered and equals all test for
     * 0.
     */
    private LongHolder idHolder = new JavaLongHolder();
    private final TransactionEntryPointType entryPointType;
    private final String internalName;
    private final MatchCriteria matchCriteria;
    private final long componentId;
    /**
     * Kept in step with dataGathererConfigIdSet by setDataGathererConfigIds, which stores the same
     * ids as a set for lookup.
     */
    private long[] dataGathererConfigIds;
    private Set<Long> dataGathererConfigIdSet;
    private Settings metricsSettings;
    private CustomMatchPointDefinition matchPointDefinition;
    private boolean enabled;
    private long creationTime = clock.currentTimeMillis();
    private List<ComponentEntry> componentEntries;

    /**
     * Recomputed by updateSampled whenever the id is set through setId or the id-taking
     * constructors; setSampled overrides it directly.
     */
    private boolean sampled;

    /**
     * An active business transaction can request data collection. BTs are active by default.
     */
    private boolean active = true;
    /**
     * Replaced either from a raw array or by parsing a collection of strings; see the overload at
     * 391.
     */
    private long[] asyncConfigurationIds;

    /**
     * Whether this BT is pinned.
     */
    private boolean pinned = false;
    private boolean overflow;
    /**
     * These helpers are built during field initialisation with this passed in, which runs before
     * any constructor body, so at that moment the id, name and settings are still unset.
     */
    private final SnapshotStatistics statistics = new SnapshotStatistics();
    private final TransactionRuntimeConfig runtimeConfig = new TransactionRuntimeConfig(this);
    private final TransactionMetricRegistry metricRegistry = new TransactionMetricRegistry(this);
    private final ExitCallStatistics exitCallStats = new ExitCallStatistics(this);
    private final ExitCallAggregator exitCallRecorder = new ExitCallAggregator(this);
    /**
     * Static, so every transaction returns the same reporter from getMetricReporter.
     */
    private static final MetricReporter metricReporter = new MetricReporter();

    /**
     * Starts with id 0, which also runs a sampling check for id 0. It is the only constructor that
     * sets enabled to true; every other one leaves it false, so isMonitored is false for them
     * until setEnabled(true) is called.
     */
    public BusinessTransaction2(final long componentId, TransactionEntryPointType entryPointType, final String internalName, final MatchCriteria matchCriteria)
    {
        setId(0);
        this.componentId = componentId;
        this.entryPointType = entryPointType;
        this.internalName = internalName;
        this.matchCriteria = matchCriteria;
        this.metricsSettings = createMetricsSettings();
        this.enabled = true;
    }

    /**
     * Protected so a subclass can supply its own settings; by default the kernel builds new
     * settings from the transaction monitor's current metrics config.
     */
    protected Settings createMetricsSettings() {
        return AgentKernelLoader.getKernel().createMetricsSettings(TransactionMonitorService.getTransactionMonitor().getConfigManager().getMetricsConfig());
    }

    /**
     * Builds an id-only transaction: component id -1 and no name, entry point or criteria. Its
     * settings are fetched from the kernel by id rather than newly created.
     */
    public BusinessTransaction2(long id)
    {
        boolean guard = BusinessTransaction2.guard;
        idHolder.set(id);
        componentId = -1;
        entryPointType = null;
        internalName = null;
        matchCriteria = null;
        this.metricsSettings = AgentKernelLoader.getKernel().getMetricsSettings(TransactionMonitorService.getTransactionMonitor().getConfigManager().getMetricsConfig(), id);
        updateSampled();
        if (AFastMethodInterceptor.controlFlag) {
            BusinessTransaction2.guard = !guard;
        }
    }

    /**
     * Used by both DTO converters. Settings are fetched from the kernel for the given id, and the
     * sampled flag is then computed for that id.
     */
    public BusinessTransaction2(long componentId, TransactionEntryPointType entryPointType, long id, String internalName, MatchCriteria matchCriteria)
    {
        boolean guard = BusinessTransaction2.guard;
        this.componentId = componentId;
        this.entryPointType = entryPointType;
        idHolder.set(id);
        this.internalName = internalName;
        this.matchCriteria = matchCriteria;
        this.metricsSettings = AgentKernelLoader.getKernel().getMetricsSettings(TransactionMonitorService.getTransactionMonitor().getConfigManager().getMetricsConfig(), id);
        updateSampled();
        if (guard) {
            AFastMethodInterceptor.controlFlag = !AFastMethodInterceptor.controlFlag;
        }
    }

    /**
     * Leaves the id at 0, sampled false and metricsSettings null, and gives the transaction a new
     * empty MatchCriteria.
     */
    public BusinessTransaction2(long componentId, TransactionEntryPointType entryPointType, String internalName)
    {
        this.componentId = componentId;
        this.entryPointType = entryPointType;
        this.internalName = internalName;
        matchCriteria = new MatchCriteria();
    }

    public long getComponentId()
    {
        return componentId;
    }

    public TransactionEntryPointType getEntryPointType()
    {
        return entryPointType;
    }

    public MatchCriteria getMatchCriteria()
    {
        return matchCriteria;
    }

    public String getInternalName()
    {
        return internalName;
    }

    public String getDisplayName()
    {
        // With no name, only the holder's string form is returned; otherwise that form is appended
        // in square brackets after the name.
        return internalName != null ? internalName + '[' + idHolder + ']' : String.valueOf(idHolder);
    }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The fixed labels between the fields come from the static strings table.
		sb.append(strings[1]).append(getDisplayName())
				.append(strings[3]).append(entryPointType)
				.append(strings[2]).append(componentId).append("");
		return sb.toString();
	}

    public void setId(final long id)
    {
        idHolder.set(id);
        // Changing the id also recomputes the sampled flag, so a flag set earlier through
        // setSampled is overwritten.
        updateSampled();
    }

    public long getId()
    {
        return idHolder.get();
    }

    public Settings getMetricsSettings()
    {
        return metricsSettings;
    }

    /**
     * Converts this BT to the controller DTO.
     *
     * @return
     */
    public BusinessTransaction toBusinessTransaction()
    {
        BusinessTransaction bTransaction = new BusinessTransaction();
        // Only identity, criteria and background status go into the DTO; the data-gatherer ids,
        // async ids and flags are not copied.
        bTransaction.setId(idHolder.get());
        bTransaction.setInternalName(internalName);
        bTransaction.setMatchCriteria(matchCriteria);
        bTransaction.setComponentId(componentId);
        bTransaction.setEntryPointType(entryPointType);
        bTransaction.setBackground(TransactionUtil.isBackground(this));
        
        // The match rule's id is written onto this transaction's own MatchCriteria, the object
        // just handed to the DTO. This step is skipped when the criteria, its rule or the match
        // point definition is null.
        if (matchCriteria != null && matchCriteria.getMatchRule() != null && matchPointDefinition != null) {
            matchCriteria.getMatchRule().setId(matchPointDefinition.getId());
        }
        return bTransaction;
    }

    public static List<BusinessTransaction> toBusinessTransactions(Collection<BusinessTransaction2> transactions)
    {
        boolean guard = BusinessTransaction2.guard;
        List<BusinessTransaction> payloads = new ArrayList<BusinessTransaction>();
        for (BusinessTransaction2 bt : transactions) {
            // Each element is converted on its own, so the output keeps the input's iteration
            // order.
            payloads.add(bt.toBusinessTransaction());
            if (guard) {
                break;
            }
        }
        return payloads;
    }

    public long[] getDataGathererConfigIds()
    {
        return dataGathererConfigIds;
    }

    public void setDataGathererConfigIds(long[] dataGathererConfigIds)
    {
        boolean guard = BusinessTransaction2.guard;
        // The caller's array is stored as given, not copied.
        this.dataGathererConfigIds = dataGathererConfigIds;

        // cache the ids as a set for lookup.
        Set<Long> idSet = new HashSet<Long>();
        // A null array leaves an empty set, and duplicates collapse; for example, {7, 7, 9} gives
        // the set {7, 9}.
        for (int i = 0; dataGathererConfigIds != null && i < dataGathererConfigIds.length; i++) {
            long id = dataGathererConfigIds[i];
            idSet.add(id);
            if (guard) {
                break;
            }
        }

        dataGathererConfigIdSet = idSet;
    }

    public static List<BusinessTransaction2> fromBusinessTransactions(List<BusinessTransaction> payloads)
    {
        boolean guard = BusinessTransaction2.guard;
        List<BusinessTransaction2> transactions = new ArrayList<BusinessTransaction2>();
        for (BusinessTransaction payload : payloads) {
            // Uses the five-argument constructor only, so unlike fromBusinessTransaction it does
            // not carry over data-gatherer or async ids.
            transactions.add(new BusinessTransaction2(payload.getComponentId(), payload.getEntryPointType(), payload.getId(), payload.getInternalName(), payload.getMatchCriteria()));
            if (guard) {
                break;
            }
        }
        return transactions;
    }

    public static BusinessTransaction2 fromBusinessTransaction(BusinessTransaction bt)
    {
        BusinessTransaction2 bTransaction = new BusinessTransaction2(bt.getComponentId(), bt.getEntryPointType(), bt.getId(), bt.getInternalName(), bt.getMatchCriteria());
        // Both setters run after construction, so the set cache at 229 is built and, for the async
        // ids, a null array stays null.
        bTransaction.setDataGathererConfigIds(bt.getDataGathererConfigIds());
        bTransaction.setAsyncConfigurationIds(bt.getAsync2ConfigurationIds());
        return bTransaction;
    }

    @Override
    public int hashCode()
    {
        // The component id is hashed here but equals does not compare it.
        return HashUtil.hash(internalName, entryPointType, componentId);
    }

    @Override
    public boolean equals(Object ob)
    {
        if (!(ob instanceof BusinessTransaction2)) {
            return false;
        }

        BusinessTransaction2 bt = (BusinessTransaction2) ob;

        // if the other BT's id is 0, then it doesn't have a BT id and we have to rely on internalName & entryPointType
        // equality.
        if (bt.getId() == 0 || idHolder.get() == bt.getId()) {
            // A null name on exactly one side makes them unequal; two null names pass this check.
            if (internalName == null && bt.getInternalName() != null || (internalName != null && bt.getInternalName() == null)) {
                return false;
            }
            if (internalName != null && !internalName.equals(bt.getInternalName())) {
                return false;
            }

            // Entry point types are compared by reference, as enum constants.
            if (entryPointType != bt.getEntryPointType()) {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean hasId() {
        return getId() != 0;
    }

    public CustomMatchPointDefinition getMatchPointDefinition()
    {
        return matchPointDefinition;
    }

    public void setMatchPointDefinition(CustomMatchPointDefinition matchPointDefinition)
    {
        // A transaction with the reserved default name never stores a match point definition here,
        // so isConfigured stays false for it. DiscoveryDefinition.setMatchRule does not make this
        // check.
        if (!isDefaultName()) {
            this.matchPointDefinition = matchPointDefinition;
        }
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public long getCreationTime()
    {
        return creationTime;
    }

    public void setComponentEntries(List<ComponentEntry> componentEntries)
    {
        this.componentEntries = componentEntries;
    }

    public List<ComponentEntry> getComponentEntries()
    {
        return componentEntries;
    }

    public Set<Long> getDataGathererConfigIdSet()
    {
        return dataGathererConfigIdSet;
    }


    /**
     * Whether the internal name is the reserved default name.
     * @return
     */
    public boolean isDefaultName() {        
        // The reserved name is entry 4 of the strings table; a null name never counts as the
        // default.
        return internalName != null && internalName.equals(strings[4]);
    }

    protected void updateSampled() {
        TransactionSamplingService ss = TransactionMonitorService.getTransactionMonitor().getSamplingService();
        // If the sampling service is not available, the flag keeps its current value, which is
        // false for a new object.
        if (ss != null)
            sampled = ss.isSampled(idHolder.get());
    }

    public boolean isSampled() {
        return sampled;
    }

    public void setSampled(boolean sampled) {
        this.sampled = sampled;
    }

    public void setActive(boolean active) {
        // Writes only when the value differs; the end state is the same as a plain assignment.
        if (!this.active == active) {
            this.active = active;
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean hasPercentileConfig()
    {
        // Any non-empty component entry list turns percentiles off, whatever the metrics settings
        // say.
        if (componentEntries != null && componentEntries.size() > 0) {
            return false;
        }
        // Needs a transaction config in the settings whose percentile config is enabled;
        // getPercentileConfig is assumed to be non-null.
        return getMetricsSettings().getTransactionConfig() != null && getMetricsSettings().getTransactionConfig().getPercentileConfig().isEnabled();
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setAsyncConfigurationIds(long[] asyncConfigurationIds)
    {
        this.asyncConfigurationIds = asyncConfigurationIds;
    }

    public long[] getAsyncConfigurationIds()
    {
        return asyncConfigurationIds;
    }

    public void setAsyncConfigurationIds(Collection<String> uuids) {
        boolean guard = BusinessTransaction2.guard;
        // The array is sized from the collection before parsing begins.
        long[] longs = new long[uuids.size()];
        try {
            int i = 0;
            for (String uuid : uuids) {
                longs[i++] = Long.parseLong(uuid);
                if (guard) {
                    break;
                }
            }
            // Assigned only after every string has parsed. For example, ["12", "x"] fails on "x",
            // is logged, and leaves the previous ids in place.
            this.asyncConfigurationIds = longs;
        } catch (NumberFormatException nfe) {
            // The message format is entry 0 of the strings table; it is filled with the exception
            // and the rejected input.
            logger.error(String.format(strings[0], nfe, uuids), nfe);
        }
    }

    public String getName()
    {
        return internalName;
    }

    public boolean isCorrelationEnabled()
    {
        // This reads a static monitor-wide setting, so it gives the same answer for every
        // transaction.
        return TransactionMonitorService.isCrossAppCorrelationEnabled();
    }

    public String getShortName()
    {
        return getDisplayName();
    }

    public long getInternalId()
    {
        return getId();
    }

    public long getConfigId()
    {
        return getId();
    }

    public long[] getConfigIds()
    {
        return getDataGathererConfigIds();
    }

    public String getRegistryKey()
    {
        return internalName;
    }

    public TransactionEntryPointType getEntryPointKey()
    {
        return entryPointType;
    }

    public TransactionEntryPointType getTierId()
    {
        return entryPointType;
    }

    public long getTypeId()
    {
        return componentId;
    }

    public Settings getSettings()
    {
        return getMetricsSettings();
    }

    public Settings getMetrics()
    {
        return getMetricsSettings();
    }

    public boolean isConfigured()
    {
        // True once a match point definition has been stored, either through
        // setMatchPointDefinition or through DiscoveryDefinition.setMatchRule.
        return matchPointDefinition != null;
    }

    public boolean isMonitored()
    {
        // Both flags must hold: enabled by configuration and active for data collection.
        return enabled && active;
    }

    public boolean isRegistered()
    {
        return hasId();
    }

    public boolean isSamplingEnabled()
    {
        return isSampled();
    }

    public boolean isSnapshotEnabled()
    {
        return isSampled();
    }

    public void setDataGathererIds(long[] dataGathererConfigIds)
    {
        setDataGathererConfigIds(dataGathererConfigIds);
    }

    public void setAsyncTransactionConfigIds(long[] asyncConfigurationIds)
    {
        setAsyncConfigurationIds(asyncConfigurationIds);
    }

    public void setEntries(List<ComponentEntry> componentEntries)
    {
        setComponentEntries(componentEntries);
    }

    public CustomMatchPointDefinition getMatchDefinition()
    {
        return getMatchPointDefinition();
    }

    public void setMatchDefinition(CustomMatchPointDefinition matchPointDefinition)
    {
        setMatchPointDefinition(matchPointDefinition);
    }

    public void setOverflow(boolean overflow)
    {
        this.overflow = overflow;
    }

    public static BusinessTransaction2 from(BusinessTransaction bt)
    {
        return fromBusinessTransaction(bt);
    }

	public boolean isStallTrackingEnabled() {
		// This transaction's own stall configuration takes precedence; otherwise the monitor-wide
		// transaction config is consulted.
		if (metricsSettings != null && metricsSettings.getStallConfiguration() != null) {
			return true;
		}
		return TransactionMonitorService.getTransactionConfig() != null
				&& TransactionMonitorService.getTransactionConfig().getStallConfiguration() != null;
	}

	public SnapshotStatistics getStatistics() {
		return statistics;
	}

	public TransactionRuntimeConfig getRuntimeConfig() {
		return runtimeConfig;
	}

	public TransactionRuntimeConfig getPerformanceManager() {
		return runtimeConfig;
	}

	public TransactionMetricRegistry getMetricRegistry() {
		return metricRegistry;
	}

	public MetricReporter getMetricReporter() {
		return metricReporter;
	}

	public ExitCallStatistics getExitCallStats() {
		return exitCallStats;
	}

	public ExitCallAggregator getExitCallRecorder() {
		return exitCallRecorder;
	}

	public long getTier() {
		return componentId;
	}

	public DiscoveryDefinition getDiscoveryDefinition() {
		// A new wrapper is returned on each call, but every wrapper reads and writes the same
		// outer matchPointDefinition.
		return new DiscoveryDefinition();
	}

	public HotspotStats getStats() {
		// A new wrapper is returned on each call; it creates new aggregators on demand rather than
		// caching them.
		return new HotspotStats();
	}

	/**
	 * The rule by which this transaction was discovered.
	 */
	public final class DiscoveryDefinition {
		public CustomMatchPointDefinition getMatchRule() {
			return matchPointDefinition;
		}

		public void setMatchRule(CustomMatchPointDefinition matchRule) {
			// Writes the outer field directly, bypassing the default-name check in
			// setMatchPointDefinition.
			matchPointDefinition = matchRule;
		}
	}

	/**
	 * The aggregators of this transaction's hotspot counters.
	 */
	public final class HotspotStats {
		public MetricAggregator getHotspotIndexMetric() {
			// The counter is keyed by the id current at call time, so calling before an id is
			// assigned keys it to 0.
			return metricsSettings.createAggregator(new BTPerformanceCounter(getId(), BTPerformanceCounterType.HOTSPOT_CALLCOUNT));
		}

		public MetricAggregator getHotspotCountMetric() {
			return metricsSettings.createAggregator(new BTPerformanceCounter(getId(), BTPerformanceCounterType.HOTSPOT_SNAP_COUNT));
		}
	}

	/**
	 * Counts of this transaction's deep snapshots that completed and that did not.
	 */
	public static final class SnapshotStatistics {
		/**
		 * LongAdder lets many threads count at once without a shared lock; read the totals with
		 * sum().
		 */
		private final LongAdder completed = new LongAdder();
		private final LongAdder incomplete = new LongAdder();

		public LongAdder getCompletedCounter() {
			return completed;
		}

		public LongAdder getIncompleteCounter() {
			return incomplete;
		}
	}

	public static boolean guard;

	/**
	 * Text looked up by index: 0 is the async id error format, 1 to 3 are the toString labels, and
	 * 4 is the reserved default name.
	 */
	private static final String[] strings = {
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")) };

	/**
	 * Gives a one-character input an extra XOR before decoding; longer inputs pass through
	 * unchanged.
	 */
	private static char[] prepareChars(String str) {
		char sourcearray[] = str.toCharArray();
		if (sourcearray.length == 1) {
			sourcearray[0] ^= 0x10;
		}
		return sourcearray;
	}

	/**
	 * XORs each char in place with a value picked by its position modulo 5, then interns the
	 * result so equal strings share one instance.
	 */
	private static String decodeString(char sourceArray[]) {
		int length;
		for (int i = 0; i < (length = sourceArray.length); i++)
			sourceArray[i] ^= (char) ((i % 5) != 0 ? (i % 5) != 1 ? (i % 5) != 2 ? ((i % 5) != 3 ? 16
					: 78)
					: 68
					: 41
					: 58);
		return new String(sourceArray).intern();
	}

}
