package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.MemoryMonitorState;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CacheEntryInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CacheMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MonitoredObject;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CacheLimits;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ObjectMonitorScheduler;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.AccessorTarget;
import com.fenvetra.ee.controller.api.dto.ActivityTraceTargetType;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryOperationHandler implements OperationProcessor
{
    private final Logger logger;

    private ObjectMonitorScheduler memoryTracker;

    private ObjectRegistry objectRegistry;

    private TrackedObjectSampler trackedObjectSampler;

    private ContentDumper contentDumper;

    private CacheLimits collectionMonitor;

    private static final int DEFAULT_TIMEOUT_MINUTES = 10;

    private Map<Long, AppAgentOperationStatus> operationStatuses;

    private CacheMonitor objectMemory;

    private volatile boolean disabled;

    private static final String[] TEXTS;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        TEXTS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            TEXTS[index] = decode(encoded[index]);
        }
    }

    // XOR-decodes an obfuscated string literal.
    private static String decode(final String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Construct the operation handler.  Create the memory tracker.
     * @param objectRegistry The object registry to use.
     * @param scheduler A scheduler to use for timing.
     * @param agentServices An interface to access the agent services.
     * @param instrumentationContext The instrumentation context.
     */
    public MemoryOperationHandler(final MemoryObjectMonitor objectRegistry,
                                  final Scheduler scheduler,
                                  final AgentServices agentServices,
                                  final InstrumentationContext instrumentationContext)
    {
        logger = Logger.getLogger(TEXTS[8]);
        operationStatuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();
        this.disabled = false;

        this.objectRegistry = objectRegistry;

        objectMemory = new CacheMonitor(instrumentationContext);
        memoryTracker = new ObjectMonitorScheduler(scheduler,
                                                          agentServices,
                                                          new InstanceCountManager(instrumentationContext),
                                                          objectRegistry,
                                                          objectMemory,
                                                          instrumentationContext);
        trackedObjectSampler = new TrackedObjectSampler(objectRegistry, instrumentationContext, scheduler);
        contentDumper = new ContentDumper(objectRegistry, scheduler, agentServices);
        collectionMonitor = CacheLimits.getInstance();

        objectRegistry.setOperations(contentDumper);
    }

    /**
     * @return The object memory monitor.
     */
    public CacheMonitor getObjectMemory()
    {
        return objectMemory;
    }

    public CacheMonitor getClassTracker()
    {
        return objectMemory;
    }

    public ContentDumper getContentDumper()
    {
        return contentDumper;
    }

    /**
     * Returns the given operations unchanged.
     * @param operations The operations.
     * @return The same operations.
     */
    public Collection<AppAgentOperation> filterOperations(final Collection<AppAgentOperation> operations)
    {
        return operations;
    }

    /**
     * Enables the tracking activity.
     */
    public void enable()
    {
        disabled = false;
        memoryTracker.enable();
        trackedObjectSampler.enable();
        contentDumper.enable();
    }

    /**
     * Disables the tracking activity.
     */
    public void disable()
    {
        disabled = true;

        // reset the current tracking status
        operationStatuses.clear();

        memoryTracker.disable();
        trackedObjectSampler.disable();
        contentDumper.disable();
    }

    /**
     * Processes the given operations.  While disabled, all operations are reported as handled.
     *
     * @return The operations handled here.
     */
    public Collection<AppAgentOperation> processOperations(final Collection<AppAgentOperation> operations)
    {
        final Collection<AppAgentOperation> handledOperations = new ArrayList<AppAgentOperation>();
        boolean operationHandled;

        if (disabled) {
            handledOperations.addAll(operations);
            return handledOperations;
        }

        Map<AccessorTarget, Integer> trackedMethodParms = new HashMap<AccessorTarget, Integer>();
        Collection<PendingOperation> sizeOperations = new ArrayList<PendingOperation>();

        for (AppAgentOperation operation : operations) {
            final long objectId = operation.getAffectedEntity().getEntityId();
            final long timeoutTime = getOperationTimeout(operation);
            operationHandled = false;

            if (TEXTS[7].equals(operation.getOperationName())) {
                operationHandled = collectDeepSize(objectId, sizeOperations, timeoutTime, operation.getId());
            }
            else if (TEXTS[4].equals(operation.getOperationName())) {
                operationHandled = summarizeObjectContent(objectId, operation.getOperationName(), timeoutTime, operation.getId());
            }

            else if (TEXTS[5].equals(operation.getOperationName())) {
               operationHandled = dumpObjectContent(objectId, operation.getOperationName(), timeoutTime, operation.getId());
            }

            else if (TEXTS[3].equals(operation.getOperationName())) {
               operationHandled = applyOperationProperties(operation);
            }

            else if (TEXTS[6].equals(operation.getOperationName())) {
                try {
                    operationHandled = fillAccessTargets(objectId, operation.getOperationName(), trackedMethodParms, timeoutTime, operation.getId());
                } catch (Exception e) {
                    logger.warn(TEXTS[2], e);
                    operationHandled = true;
                }
            }

            if (operationHandled) {
                handledOperations.add(operation);
            }
        }

        if (!trackedMethodParms.isEmpty()) {
            memoryTracker.addTrackedMethods(trackedMethodParms);
        }

        if (!sizeOperations.isEmpty()) {
            trackedObjectSampler.addOperations(sizeOperations);
        }

        return handledOperations;
    }

    public boolean updateCollectionSizes(final int copyLimit, final int entryCount)
    {
        collectionMonitor.applyLimits(null, copyLimit, entryCount, true);
        return true;
    }

    private boolean applyOperationProperties(final AppAgentOperation operation)
    {
        NameValuePair[] properties = operation.getProperties();

        if ((null != properties) && (properties.length > 0)) {
            Map<String, String> operateProperties;
            operateProperties = NameValuePair.convertNameValuePairsToMap(properties);

            Integer copyLimit = StringUtils.getInt(operateProperties.get(TEXTS[10]), CacheLimits.DEFAULT_COPY_LIMIT);
            Integer entryLimit = StringUtils.getInt(operateProperties.get(TEXTS[11]), CacheLimits.DEFAULT_ENTRY_LIMIT);

            collectionMonitor.applyLimits(operation.getId(), copyLimit, entryLimit, true);
        }

        return true;
    }

    private boolean collectDeepSize(final long objectId, Collection<PendingOperation> operations, long timeoutTime, long sourceId)
    {
        Object operable;

        operable = objectRegistry.getConstructorInfo(objectId);
        if (null != operable) {
            operations.add(new PendingOperation(objectId, System.currentTimeMillis(), timeoutTime, OperationInfo.OperationType.DEEP_SIZE, sourceId));
        }
        else {
            operationStatuses.put(sourceId, AppAgentOperationStatus.FAILED);
        }

        return true;
    }

    /**
     * Summarize the content of the given object.
     * @param objectId The id of the object to summarize.
     *
     * @return Success (true) or failure (false).
     */
    public boolean summarizeObjectContent(final long objectId, final String operationName, final long timeoutTime, final long sourceId)
    {
        //  the stuff included here should all be careful to avoid errors.

        try {
            return queueObjectSummary(objectId, operationName, timeoutTime, sourceId);
        } catch (Throwable t) {
            logger.error(TEXTS[9], t);
        }

        return true;
    }

    private boolean queueObjectSummary(final long objectId, final String operationName, final long timeoutTime, final long sourceId)
    {

        // Need to be an object that we can possibly summarize.
        if (!objectRegistry.isRegistered(objectId)) {
            logger.info(operationName + TEXTS[0] + objectId);
            operationStatuses.put(sourceId, AppAgentOperationStatus.FAILED);
            return true;
        }

        contentDumper.addOperation(new PendingOperation(objectId, System.currentTimeMillis(), timeoutTime, OperationInfo.OperationType.OBJECT_CONTENT_SUMMARY, sourceId));

        return true;
    }

    public boolean dumpObjectContent(final long objectId, final String operationName, final long timeoutTime, final long sourceId)
    {
        // Need to be an object that we can possibly summarize.
        if (!objectRegistry.isRegistered(objectId)) {
            logger.info(operationName + TEXTS[0] + objectId);
            operationStatuses.put(sourceId, AppAgentOperationStatus.FAILED);
            return true;
        }

        contentDumper.addOperation(new PendingOperation(objectId, System.currentTimeMillis(), timeoutTime, OperationInfo.OperationType.OBJECT_CONTENT_DUMP, sourceId));

        return true;
    }

    /**
     * Schedules a new monitoring timer sequence.  The given object id is inspected to determine whether
     * the activity is a map or collection.
     * Based on the type, the appropriate items (e.g. put() and add() for map/collection) are collected to be
     * instrumented.  After collection the list is used to update the instrumentation.
     *
     * @param objectId The id of the object on which to take the timed samples.
     *
     * @return Success (true) or failure (false).
     */
    public boolean scheduleAccessTargets(final long objectId, final String operationName, final long timeoutTime, final long sourceId)
    {
        try {
            return buildAccessTargets(objectId, operationName, timeoutTime, sourceId);
        } catch (Throwable t) {
            logger.warn(TEXTS[1], t);
        }

        return true;
    }

    private boolean buildAccessTargets(final long objectId, final String operationName, final long timeoutTime, final long sourceId) throws ClassNotFoundException
    {
        Map<AccessorTarget, Integer> trackedMethodParms = new HashMap<AccessorTarget, Integer>();

        // First, check to see if the constructor of the object has been traced.

        CacheEntryInfo constructorInfo = objectRegistry.getConstructorInfo(objectId);
        if (null != constructorInfo) {
            trackedMethodParms.put(new AccessorTarget(ActivityTraceTargetType.CONSTRUCTOR_ACCESSOR, objectId, constructorInfo.getName(), sourceId), (int) timeoutTime);
        }

        // Need to be an object that we can possibly summarize.
        else if (!objectRegistry.isRegistered(objectId)) {
            logger.info(operationName + TEXTS[0] + objectId);
            operationStatuses.put(sourceId, AppAgentOperationStatus.FAILED);
        }

        else {
            MonitoredObject objectEntry = objectRegistry.findRecord(objectId);
            String className = objectEntry.getClassName();
            if (objectEntry.isMap()) {
                trackedMethodParms.put(new AccessorTarget(ActivityTraceTargetType.MAP_PUT_ACCESSOR, objectId, className, sourceId), (int) timeoutTime);
            }

            else if (objectEntry.isCollection()) {
                trackedMethodParms.put(new AccessorTarget(ActivityTraceTargetType.COLLECTION_ADD_ACCESSOR, objectId, className, sourceId), (int) timeoutTime);
            }

            else {
                // Track cache access when the related monitor is a memory structure.
                Long connectedId = ((MemoryObjectMonitor) objectRegistry).getRelatedId(objectId);

                if (null != connectedId
                        && MonitorRegistry.getEntry(connectedId).getType() == ConfigurationInfo.Type.MEMORY_STRUCTURE) {
                    trackedMethodParms.put(new AccessorTarget(ActivityTraceTargetType.CACHE_ACCESSOR, objectId, className, sourceId), (int) timeoutTime);
                }
            }
        }

        if (!trackedMethodParms.isEmpty()) {
            memoryTracker.addTrackedMethods(trackedMethodParms);
        }

        return true;
    }

    /**
     * Tracks the given method for the given number of minutes.
     * @param targetClassName The name of the class to set a tracking timeout on.
     * @param targetMethodName The method name to use with the tracking timeout.
     * @param trackTimeoutMinutes The number of minutes to use as the tracking timeout.
     */
    public void setTrackingTimeout(final String targetClassName,
                                   final String targetMethodName,
                                   final int trackTimeoutMinutes)
    {
        Map<AccessorTarget, Integer> trackedMethods;

        trackedMethods = new HashMap<AccessorTarget, Integer>(1);
        trackedMethods.put(new AccessorTarget(targetClassName, targetMethodName), trackTimeoutMinutes * 60 * 1000);
        memoryTracker.addTrackedMethods(trackedMethods);
    }

    /**
     * Resets the tracking of the memory tracker.
     */
    public void resetTracking()
    {
        memoryTracker.resetTracking();
    }

    /**
     * Stops the tracking of the memory tracker.
     */
    public void stopTracking()
    {
        memoryTracker.stopTracking();
    }

    /**
     * Clears the tracking of the memory tracker.
     */
    public void clearTracking()
    {
        memoryTracker.clearTracking();
    }

    /**
     * Sets up the collection of accessor targets (constructor, map put, collection add or cache access).
     *
     * @param objectId The id of the object to summarize.
     * @return Success (true) or failure (false).
     * @throws java.lang.ClassNotFoundException If the class for the object cannot be found.
     */
    public boolean fillAccessTargets(final long objectId, final String operationName, Map<AccessorTarget, Integer> targets, final long timeoutTime, final long sourceId)
            throws ClassNotFoundException
    {
        // First, check to see if the constructor of the object has been traced.

        CacheEntryInfo constructorInfo = objectRegistry.getConstructorInfo(objectId);
        if (null != constructorInfo) {
            targets.put(new AccessorTarget(ActivityTraceTargetType.CONSTRUCTOR_ACCESSOR, objectId, constructorInfo.getName(), sourceId), (int) timeoutTime);
            return true;
        }


        // Need to be an object that we can possibly summarize.
        if (!objectRegistry.isRegistered(objectId)) {
            logger.info(operationName + TEXTS[0] + objectId);
            operationStatuses.put(sourceId, AppAgentOperationStatus.FAILED);
            return true;
        }

        MonitoredObject objectEntry = objectRegistry.findRecord(objectId);
        String className = objectEntry.getClassName();
        if (objectEntry.isMap()) {
            targets.put(new AccessorTarget(ActivityTraceTargetType.MAP_PUT_ACCESSOR, objectId, className, sourceId), (int) timeoutTime);
            return true;
        }

        if (objectEntry.isCollection()) {
            targets.put(new AccessorTarget(ActivityTraceTargetType.COLLECTION_ADD_ACCESSOR, objectId, className, sourceId), (int) timeoutTime);
            return true;
        }

        // Track cache access when the related monitor is a memory structure.
        Long connectedId = ((MemoryObjectMonitor) objectRegistry).getRelatedId(objectId);

        if (null != connectedId
                && MonitorRegistry.getEntry(connectedId).getType() == ConfigurationInfo.Type.MEMORY_STRUCTURE) {
            targets.put(new AccessorTarget(ActivityTraceTargetType.CACHE_ACCESSOR, objectId, className, sourceId), (int) timeoutTime);
        }

        return true;
    }

    /**
     * Records an access that is not tied to a particular object.
     * @param arg Not used.
     */
    public void onObjectAccess(Object arg)
    {
        if (disabled) {
            return;
        }

        memoryTracker.recordAccess(-1l);
    }

    private long getOperationTimeout(final AppAgentOperation operation)
    {
        int timeoutMinutes = DEFAULT_TIMEOUT_MINUTES;

        NameValuePair[] properties = operation.getProperties();
        if ((null != properties) && (properties.length > 0)) {
            Map<String, String> operateProperties;
            operateProperties = NameValuePair.convertNameValuePairsToMap(properties);
            timeoutMinutes = StringUtils.getInt(operateProperties.get(TEXTS[10]), 10);
        }

        return timeoutMinutes * 60 * 1000;
    }

    /**
     * Tracks an object update operation - the tracking can be disabled.
     */
    public void trackObjectUpdate(Object object, int contextId)
    {
        if (disabled) {
            return;
        }

        Long objectId = objectRegistry.getObjectId(object);
        if (null == objectId) {
            objectId = objectRegistry.getClassId(object.getClass().getName());
            if (null == objectId) {
                return;
            }
        }

        memoryTracker.recordAccess(objectId);
    }

    public void trackTrackedObject(Object returned, int contextId)
    {
        if (disabled || !MemoryMonitorState.isActive()) {
            return;
        }

        Long returnedId = objectRegistry.getClassId(returned.getClass().getName());
        if (null != returnedId) {
            if (trackedObjectSampler.isTracked(returnedId)) {
                objectRegistry.registerObject(returned, contextId, ApplicationDiagnosticDataType.TRACKED_OBJECT);
            }
        }
    }

    public void releaseObjects(Collection<Long> garbageIds)
    {
        if (disabled) {
            return;
        }

        contentDumper.releaseObjects(garbageIds);
        trackedObjectSampler.releaseObjects(garbageIds);
    }

    public Map<Long, AppAgentOperationStatus> getOperationStatuses()
    {
        if (disabled) {
            return Collections.emptyMap();
        }

        Map<Long, AppAgentOperationStatus> statuses = new HashMap<Long, AppAgentOperationStatus>();
        statuses.putAll(operationStatuses);
        statuses.putAll(memoryTracker.getOperationStatuses());
        statuses.putAll(contentDumper.getOperationStatuses());
        statuses.putAll(trackedObjectSampler.getOperationStatuses());
        statuses.putAll(collectionMonitor.getOperationStatuses());
        operationStatuses.clear();
        return statuses;
    }
}
