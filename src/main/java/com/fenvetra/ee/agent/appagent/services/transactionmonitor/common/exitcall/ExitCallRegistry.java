/*
 * Tracks which exit calls have been resolved to backend components and which are still pending.
 * Calls that cannot be resolved locally are queued in pendingCalls and handed out by
 * buildUnresolvedCalls. Answers come back through the registerResolution variants, which report
 * any buffered metrics for the call and then move it from pending into resolvedCalls, or into
 * resolvedBackends with a BackendTracker when a component id is given. resolveExitPoint turns a
 * type and name into a backend name and caches the result in aliasBackends. Component ids are kept
 * in registered and excluded sets, and restoreState and removeBackendsFor prune the maps from a
 * resolution result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendRef;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitCallMetricKey;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.collections.ArrayConversions;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.collections.SharedMap;
import com.fenvetra.ee.util.javaspecific.AtomicLongReference;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.SimpleIterator;
import com.fenvetra.ee.util.javaspecific.UniqueList;
import com.fenvetra.ee.util.spi.LongReference;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExitCallRegistry {
    public static final Logger LOG;
    public static final String EMPTY = "";
    public static final String FALLBACK;
    /**
     * Keys are the unresolved calls and the value is always EMPTY, so this map works as a bounded
     * set.
     */
    private final CacheMap<ExitCallInfo, String> pendingCalls;
    /**
     * Resolutions with no owning component, filled by registerResolved and read by
     * getResolvedBackend and resolveExitPoint.
     */
    private final CacheMap<ExitCallInfo, BackendInfo> resolvedCalls;
    /**
     * Resolutions tied to a component; volatile because restoreState swaps in a new map instead of
     * editing this one.
     */
    private volatile SharedMap<ExitCallInfo, BackendInfo> resolvedBackends;
    /**
     * One BackendTracker per backend id, holding the owning component, the last access time and
     * whether the stale warning was sent; restoreState also replaces this map as a whole.
     */
    private volatile SharedMap<ComponentId, BackendTracker> backendRecords;
    /**
     * For each call and each transaction, the metric keys waiting to be reported once the call is
     * resolved.
     */
    private final CacheMap<ExitCallInfo, CacheMap<BusinessTransaction2, UniqueList<ExitCallMetricKey>>> metricsByCall;
    private final CacheMap<String, BackendInfo> namedBackends;
    /**
     * Cache from display name to backend, filled by resolveExitPoint and cleared whenever backends
     * are removed or state is restored.
     */
    private final CacheMap<String, BackendInfo> aliasBackends;
    /**
     * Like pendingCalls, these two maps use only their keys, with EMPTY values; markExcluded moves
     * an id from the registered map to the excluded one.
     */
    private final CacheMap<Long, String> registeredIds;
    private final CacheMap<Long, String> excludedIds;
    private final AgentContext agentContext;
    private final ExitPointFilter nameResolver;
    private final ExitCallStore exitCallStore;
    public static final int UNSET_ID = -1;
    /**
     * Holds -1 until setCurrentTime is called, and reset puts it back to -1.
     */
    private LongReference clock;
    private static final long DEFAULT_TIMEOUT_MS = 300000L;
    /**
     * Milliseconds after the last access at which isBackendStale reports a tracker as stale; it
     * starts at 300000, which is five minutes.
     */
    private long timeoutMs;
    private static final String[] lookupStrings;

    static {
        // Slots 0 to 30 are filled; slot 30 is the shared second argument of all four bounded
        // caches, and slots 26 to 29 name them one each.
        final String[] strings = new String[31];
        FALLBACK = decode(prepare(""));
        strings[0] = decode(prepare(""));
        strings[1] = decode(prepare(""));
        strings[2] = decode(prepare(""));
        strings[3] = decode(prepare(""));
        strings[4] = decode(prepare(""));
        strings[5] = decode(prepare(""));
        strings[6] = decode(prepare(""));
        strings[7] = decode(prepare(""));
        strings[8] = decode(prepare(""));
        strings[9] = decode(prepare(""));
        strings[10] = decode(prepare(""));
        strings[11] = decode(prepare(""));
        strings[12] = decode(prepare(""));
        strings[13] = decode(prepare(""));
        strings[14] = decode(prepare(""));
        strings[15] = decode(prepare(""));
        strings[16] = decode(prepare(""));
        strings[17] = decode(prepare(""));
        strings[18] = decode(prepare(""));
        strings[19] = decode(prepare(""));
        strings[20] = decode(prepare(""));
        strings[21] = decode(prepare(""));
        strings[22] = decode(prepare(""));
        strings[23] = decode(prepare(""));
        strings[24] = decode(prepare(""));
        strings[25] = decode(prepare(""));
        strings[26] = decode(prepare(""));
        strings[27] = decode(prepare(""));
        strings[28] = decode(prepare(""));
        strings[29] = decode(prepare(""));
        strings[30] = decode(prepare(""));
        lookupStrings = strings;
        LOG = Logger.getLogger(decode(prepare("")));
    }
    
    public ExitCallRegistry(final AgentContext agentContext, final ExitPointFilter nameResolver) {
        this.resolvedCalls = new CacheMap<ExitCallInfo, BackendInfo>();
        this.resolvedBackends = new SharedMap<ExitCallInfo, BackendInfo>();
        this.backendRecords = new SharedMap<ComponentId, BackendTracker>();
        this.namedBackends = new CacheMap<String, BackendInfo>();
        this.aliasBackends = new CacheMap<String, BackendInfo>();
        this.clock = new AtomicLongReference(-1L);
        this.timeoutMs = DEFAULT_TIMEOUT_MS;
        this.agentContext = agentContext;
        this.registerObserver();
        // The four bounded caches are created with capacities of 500, 500, 100 and 100.
        this.pendingCalls = new BoundedCache<>(500, ExitCallRegistry.lookupStrings[30], ExitCallRegistry.lookupStrings[28], agentContext);
        this.metricsByCall = new BoundedCache<>(500, ExitCallRegistry.lookupStrings[30], ExitCallRegistry.lookupStrings[27], agentContext);
        this.registeredIds = new BoundedCache<>(100, ExitCallRegistry.lookupStrings[30], ExitCallRegistry.lookupStrings[26], agentContext);
        this.excludedIds = new BoundedCache<>(100, ExitCallRegistry.lookupStrings[30], ExitCallRegistry.lookupStrings[29], agentContext);
        this.exitCallStore = new ExitCallStore(nameResolver);
        this.nameResolver = nameResolver;
    }
    
    /**
     * Converts every pending call into a DTO carrying its type, subtype, identifying properties,
     * display name and optional properties. With removeReturned true, each call is removed through
     * the iterator as it is added, so pendingCalls ends up empty and a later call returns only
     * newly queued calls. With false, the calls stay queued and are returned again next time.
     */
    public List<UnresolvedBackendCallInfo> buildUnresolvedCalls(final boolean removeReturned) {
        final List<UnresolvedBackendCallInfo> list = new ArrayList<UnresolvedBackendCallInfo>();
        final SimpleIterator iterator = this.pendingCalls.keyIterator();
        while (iterator.hasNext()) {
            final ExitCallInfo exitCallInfo = (ExitCallInfo)iterator.next();
            final UnresolvedBackendCallInfo dto = new UnresolvedBackendCallInfo();
            dto.setResolutionInfo(new NodeResolutionInfo(exitCallInfo.getExitPointType(), exitCallInfo.getExitPointSubtype(), NameValuePair.convertMap(exitCallInfo.getIdentifyingProperties())));
            dto.setDisplayName(exitCallInfo.getDisplayName());
            dto.setMetaInfo(NameValuePair.convertMap(exitCallInfo.getOptionalProperties()));
            if (ExitCallRegistry.LOG.isDebugEnabled()) {
                ExitCallRegistry.LOG.debug(ExitCallRegistry.lookupStrings[21] + dto.getDisplayName() + ExitCallRegistry.lookupStrings[22] + dto.toString());
            }
            list.add(dto);
            if (removeReturned) {
                iterator.remove();
            }
        }
        return list;
    }
    
    /**
     * Order matters: buffered metrics are reported, with the backend id as the resolved name,
     * before the call leaves pendingCalls.
     */
    private void registerResolved(final ComponentId backendId, final ExitCallInfo exitCallInfo) {
        this.reportMetrics(backendId, exitCallInfo);
        this.resolvedCalls.put(exitCallInfo, new BackendRef(backendId));
        this.pendingCalls.remove(exitCallInfo);
    }
    
    /**
     * Works like registerResolved, but stores the call in resolvedBackends with both ids and
     * starts a fresh BackendTracker for the backend. That replaces any earlier tracker, along with
     * its access time and warning flag.
     */
    private void registerBackendPair(final ComponentId backendId, final ComponentId componentId, final ExitCallInfo exitCallInfo, final boolean calledByDestinationApp) {
        this.reportMetrics(backendId, exitCallInfo);
        this.resolvedBackends.put(exitCallInfo, new BackendRef(componentId, backendId));
        this.backendRecords.put(backendId, new BackendTracker(componentId, calledByDestinationApp));
        this.pendingCalls.remove(exitCallInfo);
    }
    
    /**
     * Replays every metric key that addMetric buffered for this call through each transaction's
     * metric reporter; with nothing buffered it does nothing. The entries stay in metricsByCall
     * afterwards within this class.
     */
    private void reportMetrics(final ComponentId backendId, final ExitCallInfo exitCallInfo) {
        final CacheMap transactions = this.metricsByCall.get(exitCallInfo);
        if (transactions != null) {
            final SimpleIterator transactionIterator = transactions.keyIterator();
            while (transactionIterator.hasNext()) {
                final BusinessTransaction2 businessTransaction2 = (BusinessTransaction2)transactionIterator.next();
                final SimpleIterator metricIterator = ((UniqueList)transactions.get(businessTransaction2)).elements();
                while (metricIterator.hasNext()) {
                    final ExitCallMetricKey exitCallMetricKey = (ExitCallMetricKey)metricIterator.next();
                    businessTransaction2.getMetricReporter().reportExitCall(exitCallMetricKey, exitCallInfo, String.valueOf(backendId), null, exitCallMetricKey.getReportable());
                }
            }
        }
    }
    
    /**
     * Every entry goes through registerResolution with component id 0, so all of them take the
     * registerResolved path. A null map is ignored.
     */
    public void registerResolutions(final Map<Long, NodeResolutionInfo> map) {
        if (map == null) {
            return;
        }
        final Iterator<Long> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            final long id = iterator.next();
            this.registerResolution(id, 0L, map.get(id), false);
        }
    }
    
    /**
     * A positive destination application id wins: it becomes the component id and
     * calledByDestinationApp is true. Otherwise the application component id is used, and if that
     * is 0 or negative the call is stored as a plain resolution. Example: destination 42 and
     * component 7 give registerResolution(id, 42, info, true); destination 0 and component 7 give
     * (id, 7, info, false).
     */
    public void registerUnresolved(final Collection<UnresolvedBackendCallInfo> collection) {
        for (final UnresolvedBackendCallInfo unresolvedBackendCallInfo : collection) {
            final long id = unresolvedBackendCallInfo.getId();
            final long applicationComponentId = unresolvedBackendCallInfo.getApplicationComponentId();
            final long destinationApplicationId = unresolvedBackendCallInfo.getDestinationApplicationId();
            final NodeResolutionInfo resolutionInfo = unresolvedBackendCallInfo.getResolutionInfo();
            final boolean localAppIsCallingExternalApp = destinationApplicationId > 0L;
            this.registerResolution(id, localAppIsCallingExternalApp ? destinationApplicationId : applicationComponentId, resolutionInfo, localAppIsCallingExternalApp);
        }
    }
    
    /**
     * Rebuilds an ExitCallInfo from the type, subtype and properties of the resolution info, so
     * matching pending and metric entries are found only through ExitCallInfo equality. The id
     * becomes the backend id. A positive componentId routes to registerBackendPair and anything
     * else to registerResolved. Null info is logged and dropped.
     */
    public void registerResolution(final long id, final long componentId, final NodeResolutionInfo nodeResolutionInfo, final boolean calledByDestinationApp) {
        if (nodeResolutionInfo == null) {
            ExitCallRegistry.LOG.warn(ExitCallRegistry.lookupStrings[1] + id + ExitCallRegistry.EMPTY + nodeResolutionInfo + ExitCallRegistry.lookupStrings[0]);
            return;
        }
        final TransactionExitPointType exitPointType = nodeResolutionInfo.getExitPointType();
        final String exitPointSubtype = nodeResolutionInfo.getExitPointSubtype();
        final Map properties = NameValuePair.convertNameValuePairsToMap(nodeResolutionInfo.getProperties());
        final ComponentId backendId = new ComponentId(id);
        final ExitCallInfo exitCallInfo = new ExitCallInfo(exitPointType, properties);
        exitCallInfo.setExitPointSubtype(exitPointSubtype);
        if (componentId > 0L) {
            this.registerBackendPair(backendId, new ComponentId(Long.valueOf(componentId)), exitCallInfo, calledByDestinationApp);
        }
        else {
            this.registerResolved(backendId, exitCallInfo);
        }
    }
    
    /**
     * Creates the per-call and per-transaction containers on first use; a key already present for
     * that transaction is not added twice.
     */
    public void addMetric(final ExitCallInfo exitCallInfo, final BusinessTransaction2 businessTransaction2, final ExitCallMetricKey exitCallMetricKey) {
        CacheMap transactions = this.metricsByCall.get(exitCallInfo);
        if (transactions == null) {
            transactions = new CacheMap();
            this.metricsByCall.put(exitCallInfo, transactions);
        }
        UniqueList metricKeys = (UniqueList)transactions.get(businessTransaction2);
        if (metricKeys == null) {
            metricKeys = new UniqueList();
            transactions.put(businessTransaction2, metricKeys);
        }
        if (!metricKeys.contains(exitCallMetricKey)) {
            metricKeys.add(exitCallMetricKey);
        }
    }
    
    public BackendInfo getResolvedBackend(final ExitCallInfo exitCallInfo) {
        final BackendInfo backendInfo = this.resolvedCalls.get(exitCallInfo);
        if (backendInfo != null) {
            return backendInfo;
        }
        return null;
    }
    
    public long getCurrentTime() {
        return this.clock.get();
    }
    
    public void setCurrentTime(final long time) {
        this.clock.set(time);
    }
    
    /**
     * Looks only in resolvedBackends; a backend whose name is null or empty counts as unresolved
     * and yields null.
     */
    public BackendInfo getBackendForCall(final ExitCallInfo exitCallInfo) {
        if (ExitCallRegistry.LOG.isTraceEnabled()) {
            ExitCallRegistry.LOG.trace(ExitCallRegistry.lookupStrings[9] + exitCallInfo);
        }
        final BackendInfo backendInfo = this.resolvedBackends.get(exitCallInfo);
        if (ExitCallRegistry.LOG.isTraceEnabled()) {
            ExitCallRegistry.LOG.trace(ExitCallRegistry.lookupStrings[7] + backendInfo + ExitCallRegistry.lookupStrings[8] + this.resolvedBackends);
        }
        if (backendInfo != null && StringUtils.isNotEmpty(backendInfo.getName())) {
            return backendInfo;
        }
        return null;
    }
    
    /**
     * Returns the union of component ids from both resolution maps plus the registered and
     * excluded ids. The set removes duplicates, so an id held in several places appears once.
     */
    public long[] getBackendIds() {
        final HashSet<Long> ids = new HashSet<Long>();
        for (final BackendInfo backendInfo : this.resolvedBackends.values()) {
            ids.add(backendInfo.getComponentId().getId());
        }
        for (final BackendInfo backendInfo : this.resolvedCalls.getValues()) {
            ids.add(backendInfo.getComponentId().getId());
        }
        ids.addAll(this.registeredIds.getKeys());
        ids.addAll(this.excludedIds.getKeys());
        return ArrayConversions.toLongArray(ids);
    }
    
    /**
     * assignOverflowBackend compares this count against the agent's backend limit.
     */
    public int countCalls() {
        return this.resolvedCalls.getCount() + this.pendingCalls.getCount();
    }
    
    /**
     * Each identifying property costs its key length plus its value length plus 2. Example: two
     * entries with 10-character keys and 370-character values give 2 × 382 = 764, which is over
     * 760 and returns true. Missing or empty properties give a total of 0.
     */
    public boolean exceedsPropertyLimit(final ExitCallInfo exitCallInfo) {
        int totalLength = 0;
        final Map<String, String> identifyingProperties = exitCallInfo.getIdentifyingProperties();
        if (identifyingProperties != null && identifyingProperties.size() > 0) {
            for (final Map.Entry<String, String> entry : identifyingProperties.entrySet()) {
                totalLength += entry.getKey().length() + entry.getValue().length() + 2;
            }
        }
        if (totalLength > 760) {
            if (ExitCallRegistry.LOG.isDebugEnabled()) {
                ExitCallRegistry.LOG.debug(ExitCallRegistry.lookupStrings[24] + totalLength);
            }
            return true;
        }
        return false;
    }
    
    /**
     * The count limit is checked first, and the size check runs only when the limit is not hit.
     * Example: with a limit of 1000, 600 resolved and 400 pending calls give limitReached. In
     * either case the call gets an overflow backend from the agent's resolver and is not queued;
     * otherwise it goes to addPendingCall.
     */
    public final void assignOverflowBackend(final ExitCallInfo exitCallInfo, final String name) {
        final boolean limitReached = this.countCalls() >= this.agentContext.getMaxBackendCount();
        final boolean tooLarge = !limitReached && this.exceedsPropertyLimit(exitCallInfo);
        if (limitReached || tooLarge) {
            if (ExitCallRegistry.LOG.isDebugEnabled()) {
                if (limitReached) {
                    ExitCallRegistry.LOG.debug(ExitCallRegistry.lookupStrings[18] + exitCallInfo + ExitCallRegistry.lookupStrings[16] + this.agentContext.getMaxBackendCount() + ExitCallRegistry.lookupStrings[17]);
                }
                else {
                    ExitCallRegistry.LOG.debug(ExitCallRegistry.lookupStrings[18] + exitCallInfo + ExitCallRegistry.lookupStrings[15]);
                }
            }
            exitCallInfo.setOverflowBackend(this.agentContext.getOverflowBackendResolver().createOverflowBackend(name, exitCallInfo));
            return;
        }
        this.addPendingCall(exitCallInfo);
    }
    
    /**
     * A call with no identifying properties is only logged and is still queued; otherwise its
     * display name is cut first. A call that is already pending is not put again.
     */
    public void addPendingCall(final ExitCallInfo exitCallInfo) {
        final Map identifyingProperties = exitCallInfo.getIdentifyingProperties();
        if (identifyingProperties == null || identifyingProperties.isEmpty()) {
            ExitCallRegistry.LOG.debug(ExitCallRegistry.lookupStrings[25] + exitCallInfo);
        }
        else {
            this.truncateDisplayName(exitCallInfo);
        }
        if (!this.pendingCalls.containsKey(exitCallInfo)) {
            this.pendingCalls.put(exitCallInfo, ExitCallRegistry.EMPTY);
        }
    }
    
    /**
     * Keeps the first 100 characters; names of 100 characters or fewer, and null or empty names,
     * are left alone.
     */
    public void truncateDisplayName(final ExitCallInfo exitCallInfo) {
        final String displayName = exitCallInfo.getDisplayName();
        if (StringUtils.isNotEmpty(displayName) && displayName.length() > 100) {
            exitCallInfo.setDisplayName(displayName.substring(0, 100));
        }
    }
    
    public Collection<Long> getRegisteredIds() {
        return this.registeredIds.getKeys();
    }
    
    public Collection<Long> getExcludedIds() {
        return this.excludedIds.getKeys();
    }
    
    public void registerId(final Long id) {
        if (!this.registeredIds.containsKey(id)) {
            this.registeredIds.put(id, ExitCallRegistry.EMPTY);
        }
    }
    
    /**
     * Exclusion wins here, so an excluded id is never registered, whereas registerId adds an id
     * regardless.
     */
    public void registerIdUnlessExcluded(final Long id) {
        if (this.excludedIds.containsKey(id)) {
            return;
        }
        if (!this.registeredIds.containsKey(id)) {
            this.registeredIds.put(id, ExitCallRegistry.EMPTY);
        }
    }
    
    /**
     * Looks up by the numeric id only.
     */
    public boolean isRegistered(final ComponentId componentId) {
        final boolean registered = this.registeredIds.containsKey(componentId.getId());
        if (registered && ExitCallRegistry.LOG.isDebugEnabled()) {
            ExitCallRegistry.LOG.debug(ExitCallRegistry.lookupStrings[20] + componentId + ExitCallRegistry.lookupStrings[19]);
        }
        return registered;
    }
    
    /**
     * Moves the id: it leaves registeredIds and is added to excludedIds.
     */
    public void markExcluded(final Long id) {
        this.registeredIds.remove(id);
        this.excludedIds.put(id, ExitCallRegistry.EMPTY);
    }
    
    /**
     * Returns the owning component id as text for backends created by registerBackendPair, or null
     * when no tracker exists.
     */
    public String getBackendLabel(final ComponentId componentId) {
        final BackendTracker backendTracker = this.backendRecords.get(componentId);
        if (backendTracker != null) {
            if (!backendTracker.isCalledByDestinationApp()) {
                return backendTracker.getComponentId().toString();
            }
            return ExitCallRegistry.EMPTY + backendTracker.getComponentId().toString();
        }
        else {
            return null;
        }
    }
    
    /**
     * No tracker, or a last access time of 0 or less, counts as stale without any event. Otherwise
     * stale means the last access plus timeoutMs falls before now. Example: with a last access of
     * 1,000,000, the default timeout and now at 1,300,001, 1,300,000 < 1,300,001, so it is stale.
     */
    public boolean isBackendStale(final ComponentId componentId) {
        final BackendTracker backendTracker = this.backendRecords.get(componentId);
        if (backendTracker == null || backendTracker.getLastAccessTime() <= 0L) {
            return true;
        }
        final long now = TimeUtil.currentTimeMillis();
        final boolean stale = backendTracker.getLastAccessTime() + this.timeoutMs < now;
        if (ExitCallRegistry.LOG.isDebugEnabled()) {
            ExitCallRegistry.LOG.debug(ExitCallRegistry.lookupStrings[6] + stale);
        }
        // The warning event is sent only once per tracker
        if (stale && !backendTracker.isWarningSent()) {
            this.reportStaleBackend(now, componentId, backendTracker);
            backendTracker.setWarningSent(true);
        }
        return stale;
    }
    
    /**
     * Logs a warning and publishes a WARN agent event that names both the backend and its owning
     * component, stamped with the same time used for the stale check.
     */
    private void reportStaleBackend(final long timestamp, final ComponentId componentId, final BackendTracker backendTracker) {
        final String message = ExitCallRegistry.lookupStrings[13] + componentId + ExitCallRegistry.lookupStrings[12] + backendTracker.getComponentId();
        ExitCallRegistry.LOG.warn(message);
        final HashMap<String, String> properties = new HashMap<String, String>();
        properties.put(ExitCallRegistry.lookupStrings[11], componentId.toString());
        properties.put(ExitCallRegistry.lookupStrings[14], backendTracker.getComponentId().toString());
        final AgentEventData agentEventData = new AgentEventData(timestamp, NotificationSeverity.WARN, EventType.AGENT_EVENT, properties, message);
        agentEventData.setSubType(ExitCallRegistry.lookupStrings[10]);
        this.agentContext.getEventPublisher().publish(agentEventData);
    }
    
    /**
     * Only backends with a tracker record an access; unknown ids are ignored, so isBackendStale
     * keeps returning true for them.
     */
    public void touchBackend(final ComponentId componentId) {
        final BackendTracker backendTracker = this.backendRecords.get(componentId);
        if (backendTracker != null) {
            backendTracker.setLastAccessTime(TimeUtil.currentTimeMillis());
        }
    }
    
    public BackendTracker getBackendRecord(final ComponentId componentId) {
        return this.backendRecords.get(componentId);
    }
    
    /**
     * Drops the cached ExitCallInfo objects built by resolveExitPoint, then resets. Pending calls,
     * resolvedBackends, trackers and the id sets are kept.
     */
    public void invalidate() {
        this.exitCallStore.clear();
        reset();
    }

    /**
     * Registers the component id of each ComponentEntry in the list, then the given componentId,
     * skipping excluded ids. Items that are not ComponentEntry objects, and ids without leading
     * digits, are skipped. The type is used only for logging.
     */
    public void registerExitCalls(final String componentId, final List exitCalls, final TransactionExitPointType type) {
        for (final Object exitCall : exitCalls) {
            final Long id = componentIdOf(exitCall instanceof ComponentEntry ? ((ComponentEntry) exitCall).getComponentId() : null);
            if (id != null) {
                registerIdUnlessExcluded(id);
            }
        }
        final Long id = componentIdOf(componentId);
        if (id != null) {
            registerIdUnlessExcluded(id);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Exit calls of " + type + " to " + componentId + ": " + exitCalls);
        }
    }

    /**
     * Registers exactly as registerExitCalls does; the header is only logged.
     */
    public void registerExitCallsWithHeader(final String componentId, final List exitCalls,
                                            final TransactionExitPointType type, final String correlationHeader) {
        registerExitCalls(componentId, exitCalls, type);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Correlation header of " + componentId + ": " + correlationHeader);
        }
    }

    /**
     * Parses the leading run of digits. Example: "1234abc" gives 1234 and "abc" gives null. More
     * than 18 digits also gives null, which keeps the value in long range, since any 18-digit
     * number is below Long.MAX_VALUE.
     */
    private static Long componentIdOf(final String componentId) {
        if (componentId == null) {
            return null;
        }
        int end = 0;
        while (end < componentId.length() && Character.isDigit(componentId.charAt(end))) {
            end++;
        }
        return end > 0 && end <= 18 ? Long.valueOf(componentId.substring(0, end)) : null;
    }

    public boolean hasPending() {
        return hasPendingCalls();
    }

    public Collection<ExitCallInfo> getPending() {
        return getPendingCalls();
    }

    public void clear() {
        reset();
    }

    public void register(final Long id) {
        registerId(id);
    }

    /**
     * True unless the id is excluded; whether it is registered is not checked.
     */
    public boolean canRegister(final ComponentId componentId) {
        return !this.excludedIds.containsKey(componentId.getId());
    }

    /**
     * Only refreshes the tracker's access time and does not touch registeredIds.
     */
    public void markRegistered(final ComponentId componentId) {
        touchBackend(componentId);
    }

    public boolean hasPendingCalls() {
        return !this.pendingCalls.isEmptyCache();
    }
    
    public void putNamedBackend(final String name, final BackendInfo backendInfo) {
        this.namedBackends.put(name, backendInfo);
    }
    
    public BackendInfo getNamedBackend(final String name) {
        return this.namedBackends.get(name);
    }
    
    public void putAliasBackend(final String alias, final BackendInfo backendInfo) {
        this.aliasBackends.put(alias, backendInfo);
    }
    
    public BackendInfo getAliasBackend(final String alias) {
        return this.aliasBackends.get(alias);
    }
    
    /**
     * Clears only the clock, the plain resolutions and the name caches; pendingCalls,
     * resolvedBackends, trackers and the id sets survive.
     */
    public void reset() {
        this.clock.set(-1L);
        this.resolvedCalls.clear();
        this.clearNamedBackends();
    }
    
    /**
     * Needed whenever resolutions change, since these caches hold BackendInfo values taken from
     * the resolution maps.
     */
    public void clearNamedBackends() {
        this.namedBackends.clear();
        this.aliasBackends.clear();
    }
    
    public Map<ExitCallInfo, BackendInfo> getResolvedBackendMap() {
        return CollectionUtil.toMap(this.resolvedBackends);
    }
    
    public Map<ExitCallInfo, BackendInfo> getResolvedCallMap() {
        return CollectionUtil.toMap(this.resolvedCalls);
    }
    
    public Collection<ExitCallInfo> getPendingCalls() {
        return this.pendingCalls.getKeys();
    }
    
    /**
     * Drops every resolution, in either map, whose backend component id is in removedIds. If
     * anything was dropped, the name and alias caches are cleared, because resolveExitPoint may
     * have cached one of the removed backends there.
     */
    protected void removeBackendsFor(final Set<Long> removedIds) {
        boolean removed = false;
        final SimpleIterator iterator = this.resolvedCalls.keyIterator();
        while (iterator.hasNext()) {
            final ExitCallInfo exitCallInfo = (ExitCallInfo)iterator.next();
            final BackendInfo backendInfo = this.resolvedCalls.get(exitCallInfo);
            if (backendInfo != null && removedIds.contains(backendInfo.getComponentId().getId())) {
                this.resolvedCalls.remove(exitCallInfo);
                removed = true;
                ExitCallRegistry.LOG.info(ExitCallRegistry.lookupStrings[5] + exitCallInfo);
            }
        }
        for (final ExitCallInfo exitCallInfo : this.resolvedBackends.keySet()) {
            final BackendInfo backendInfo = this.resolvedBackends.get(exitCallInfo);
            if (backendInfo != null && removedIds.contains(backendInfo.getComponentId().getId())) {
                this.resolvedBackends.remove(exitCallInfo);
                removed = true;
                ExitCallRegistry.LOG.info(ExitCallRegistry.lookupStrings[4] + exitCallInfo);
            }
        }
        if (removed) {
            this.clearNamedBackends();
        }
    }
    
    /**
     * When resolution is disabled, returns FALLBACK after a warning. Otherwise the name is
     * resolved and prefixed to form a display name, which is first looked up in aliasBackends. On
     * a miss, the ExitCallInfo for this type and raw name is taken from exitCallStore, or created
     * with a single property keyed by the display name. If resolvedCalls knows the call, the
     * result is cached under the alias and its resolved name is returned. If not, the call is
     * queued and FALLBACK is returned, as it also is when the resolved name is null.
     */
    public String resolveExitPoint(final TransactionExitPointType transactionExitPointType, final String name) {
        if (!this.agentContext.isBackendResolutionEnabled()) {
            AbstractExitCallInterceptor2.warnIfNeeded();
            return ExitCallRegistry.FALLBACK;
        }
        final String resolvedName = this.nameResolver.resolveName(transactionExitPointType, name);
        final String displayName = ExitCallRegistry.lookupStrings[2] + resolvedName;
        String backendName = null;
        final BackendInfo aliasBackend = this.getAliasBackend(displayName);
        if (aliasBackend == null) {
            ExitCallInfo exitCallInfo = this.exitCallStore.get(transactionExitPointType, name);
            if (exitCallInfo == null) {
                final HashMap<String, String> properties = new HashMap<String, String>();
                properties.put(displayName, ExitCallRegistry.lookupStrings[3]);
                exitCallInfo = new ExitCallInfo(transactionExitPointType, properties);
                exitCallInfo.setDisplayName(displayName);
                this.exitCallStore.put(transactionExitPointType, name, exitCallInfo);
            }
            final BackendInfo resolvedBackend = this.getResolvedBackend(exitCallInfo);
            if (resolvedBackend != null) {
                this.putAliasBackend(displayName, resolvedBackend);
                backendName = resolvedBackend.getResolvedName();
            }
            else {
                this.addPendingCall(exitCallInfo);
            }
        }
        else {
            backendName = aliasBackend.getResolvedName();
        }
        return (backendName == null) ? ExitCallRegistry.FALLBACK : backendName;
    }
    
    /**
     * Registers a CacheSizeObserver over the current value of pendingCalls; without an agent
     * context nothing is registered.
     */
    protected void registerObserver() {
        if (this.agentContext != null) {
            this.agentContext.addObserver(new CacheSizeObserver(this.pendingCalls));
        }
    }
    
    /**
     * With a context, the component-tied maps are replaced by new maps built from it, the name
     * caches are cleared and invalidated calls leave resolvedCalls. A full exclusion list replaces
     * excludedIds, and each of its ids also leaves registeredIds. Otherwise, ids currently
     * excluded but absent from the context's list are added to registeredIds, while excludedIds
     * itself is left unchanged. Removed ids are pruned in all cases, even without a context.
     */
    public void restoreState(final ExitCallResolutionResult exitCallResolutionResult) {
        if (ExitCallRegistry.LOG.isDebugEnabled()) {
            ExitCallRegistry.LOG.debug(ExitCallRegistry.lookupStrings[23] + exitCallResolutionResult + ExitCallRegistry.EMPTY);
        }
        final ExitCallResolutionContext context = exitCallResolutionResult.getContext();
        if (context != null) {
            this.resolvedBackends = new SharedMap<ExitCallInfo, BackendInfo>(context.getResolvedBackends());
            this.backendRecords = new SharedMap<ComponentId, BackendTracker>(context.getBackendTrackers());
            this.namedBackends.clear();
            this.aliasBackends.clear();
            final Iterator<ExitCallInfo> iterator = context.getInvalidatedCalls().iterator();
            while (iterator.hasNext()) {
                this.resolvedCalls.remove(iterator.next());
            }
            if (context.isFullExclusionList()) {
                this.excludedIds.clear();
                final Iterator<Long> excludedIdIterator = context.getExcludedIds().iterator();
                while (excludedIdIterator.hasNext()) {
                    this.markExcluded(excludedIdIterator.next());
                }
            }
            else {
                final SimpleIterator excludedIterator = this.excludedIds.keyIterator();
                while (excludedIterator.hasNext()) {
                    final Long id = (Long)excludedIterator.next();
                    if (!context.getExcludedIds().contains(id)) {
                        this.registerId(id);
                    }
                }
            }
        }
        this.removeBackendsFor(exitCallResolutionResult.getRemovedIds());
    }

    // First step of decoding the obfuscated string constants
    private static char[] prepare(final String s) {
        // Only a one-character input is altered here; inputs of any other length pass through
        // unchanged to decode.
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4e;
        }
        return chars;
    }

    // Second step: XOR with a five-value rotating key, result is interned
    private static String decode(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interning lets equal results share one String instance.
        return new String(chars).intern();
    }
}
