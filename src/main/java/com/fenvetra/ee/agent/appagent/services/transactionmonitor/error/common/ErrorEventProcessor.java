package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorReportClient;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiagnosticDataFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpCodeError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpPageError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorLogRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpStatusErrorDetector;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.agent.util.BoundedList;
import com.fenvetra.ee.agent.util.ConcurrentStringMap;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Serializer;
import com.fenvetra.ee.util.StackTraceSerializers;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.javaspecific.SynchronizedValueHolder;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * Implementation of the ErrorProcessor.
 * <p/>
 * Errors are typically handled as follows:
 * Errors are added to the {@link #queue} by the error interception points in the agent.
 * When the {@link #run} method gets triggered, each queued error whose id is not known locally
 * is looked up via the error report client.
 * <p/>
 * Once the entries are looked up, the id's are cached locally and the stack traces are sent to
 * the controller.  Metrics and throttled events are then recorded for the processed errors.
 */
public class ErrorEventProcessor implements ErrorProcessor, com.fenvetra.ee.util.javaspecific.ScheduledRunnable {

    static Logger log = Logger.getLogger(decodeXorChars(toXorChars("")));

    /**
     * rate limit time
     */
    private static final int REG_LIMIT_INTERVAL = 60000 * 15;

    protected static final String propertyNameA = decodeXorChars(toXorChars(""));

    protected static final String propertyNameB = decodeXorChars(toXorChars(""));

    /**
     * default limit is {@value #MAX_ENTRIES}
     */
    protected static final int MAX_ENTRIES = 500;

    private static final String[] messages = new String[]{
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars(""))
    };

    /**
     * map of keys to component ids
     **/
    public com.fenvetra.ee.util.javaspecific.ConcurrentMapWrapper<Integer, ComponentId> getComponentIds() {
        return componentIdsById;
    }

    /**
     * This is used to map from an ErrorKey back to the name of the error component.
     */
    private final com.fenvetra.ee.util.javaspecific.ConcurrentMapWrapper<ErrorKey, String> keyToName;


    private final com.fenvetra.ee.util.javaspecific.ConcurrentMapWrapper<String, ErrorKey> nameToKey;

    /**
     * This is the local cache of the error component IDs, we get the id from this for a given error.
     */
    private final com.fenvetra.ee.util.javaspecific.ConcurrentMapWrapper<String, ComponentId> componentIdsByName;

    /**
     * This is a set of known errors which should not result in events.
     */
    private final com.fenvetra.ee.util.javaspecific.ConcurrentSetWrapper<ErrorKey> suppressedKeys;

    /**
     * This is used globally to track the number of events which are reported.  It is throttled to prevent
     * flooding the controller with errors.
     */
    private final com.fenvetra.ee.util.spi.Counter errorCounter = new CounterState(0);
    /**
     * This tracks the event count specific to a particular error id.
     * This is used to ensure that a particular error only generates one event between counter resets
     */
    private final com.fenvetra.ee.util.javaspecific.ConcurrentMapWrapper<Long, com.fenvetra.ee.util.spi.Counter> counterById =
        new com.fenvetra.ee.util.javaspecific.ConcurrentMapWrapper<Long, com.fenvetra.ee.util.spi.Counter>();
    /**
     * Maximum number of events sent between counter resets
     */
    private final int initialCount = 5;
    /**
     * Default level for recorded errors.
     */
    private final int defaultLevel = 1;


    /**
     * Used to map the key identifiers into a raw id which is returned from the ErrorReportClient
     */
    private final com.fenvetra.ee.util.javaspecific.ConcurrentMapWrapper<Integer, ComponentId> componentIdsById =
        new com.fenvetra.ee.util.javaspecific.ConcurrentMapWrapper<Integer, ComponentId>();

    /**
     * This is a list which is reused for entries which are not in the controller.  It is an efficiency mechanism
     * to avoid continuous allocation of these lists and associated holder objects.
     */
    private final List<PendingEntry> pendingEntries = new ArrayList<PendingEntry>();

    /**
     * A list used to temporarily track the serialized data for Stack trace errors.
     */
    private final List<ApplicationDiagnosticData> diagnosticData;

    /**
     * This is a list used to track stack trace errors
     */
    private final List<ErrorInfo> stackTraceErrors;

    /**
     * a list of ALL errors to be processed.  This is used to efficiently resolve errors and ultimately
     * report the on the different code paths (reporting, metrics, etc).
     */
    private final List<ErrorInfo> allErrors;

    /**
     * The queue where all reported errors go in order to be resolved into ID's and reported as stack traces.
     */
    private final BlockingQueue<ErrorInfo> queue;

    /**
     * A placeholder for pending errors to be processed by this class
     */
    private final com.fenvetra.ee.util.spi.ValueHolder<List<ErrorInfo>> pendingHolder =
        new SynchronizedValueHolder<List<ErrorInfo>>(new ArrayList<ErrorInfo>());

    /**
     * Configuration channel used to check that the agent is initialized and enabled
     */
    private final IConfigurationChannel configChannel;

    private final AgentServices agentServices;

    /**
     * Client used to report all errors
     */
    private final ErrorReportClient errorReportClient;

    /**
     * Serializes stack traces sent as diagnostic data
     */
    private final Serializer serializer;

    /**
     * Supplies the context used when creating http error contexts
     */
    private final ErrorContextFactory errorContextFactory;

    /**
     * Error limit.  This can change through {@link #updateCapacityLimit(int)}.
     */
    private static volatile int capacityLimit = MAX_ENTRIES;


    /**
     * This is a flag which indicates that the upper limit of recorded entries has been reached.
     * This is used for logging efficiency.
     */
    private static volatile boolean limitReached = false;

    /**
     * flag to ensure that the configuration is only logged once to the agent logs in order to
     * avoid overtly spamming the logs
     */
    private static volatile boolean configLogged = false;

    public static final long DISCARDED = -3L;


    /**
     * Constructor
     *
     * @param queue          Our main queue
     * @param configChannel  The configChannel
     * @param agentServices  Services for looking up controller info, sending config messages,etc
     * @param agentContext   contextual information too add to trackables
     * @param scheduler      schedules tasks
     * @param statusDetector Error detector which uses http status codes
     */
    ErrorEventProcessor(BlockingQueue<ErrorInfo> queue, IConfigurationChannel configChannel,
                        AgentServices agentServices, AgentContext agentContext,
                        com.fenvetra.ee.util.spi.Scheduler scheduler, HttpStatusErrorDetector statusDetector) {
        this(queue, configChannel, agentServices, agentContext, scheduler, new ErrorReportClient(configChannel),
            statusDetector);
    }

    /**
     * Constructor
     *
     * @param queue          Our main queue
     * @param configChannel  The configChannel
     * @param agentServices  Services for looking up controller info, sending config messages,etc
     * @param agentContext   contextual information too add to trackables
     * @param scheduler      schedules tasks
     * @param statusDetector Error detector which uses http status codes
     */
    ErrorEventProcessor(BlockingQueue<ErrorInfo> queue, IConfigurationChannel configChannel,
                        AgentServices agentServices, AgentContext agentContext,
                        com.fenvetra.ee.util.spi.Scheduler scheduler, ErrorReportClient errorReportClient,
                        HttpStatusErrorDetector statusDetector) {
        this.queue = queue;
        this.configChannel = configChannel;
        this.agentServices = agentServices;
        this.errorReportClient = errorReportClient;

        keyToName = new com.fenvetra.ee.util.javaspecific.ConcurrentMapWrapper<ErrorKey, String>(32);
        suppressedKeys = new com.fenvetra.ee.util.javaspecific.ConcurrentSetWrapper<ErrorKey>();
        /**
         * nameToKey is a reverse map of keyToName, because there is an occasion where we need to reverse the mapping.
         */
        nameToKey = new ConcurrentStringMap<String, ErrorKey>
            (32, MAX_ENTRIES, messages[25], messages[24], agentContext);
        componentIdsByName = new ConcurrentStringMap<String, ComponentId>
            (32, MAX_ENTRIES, messages[25], messages[27], agentContext);

        serializer = StackTraceSerializers.create();

        diagnosticData = new BoundedList<ApplicationDiagnosticData>
            (MAX_ENTRIES, messages[25], messages[23], agentContext);

        stackTraceErrors = new BoundedList<ErrorInfo>
            (MAX_ENTRIES, messages[25], messages[26], agentContext);

        allErrors = new BoundedList<ErrorInfo>
            (MAX_ENTRIES * 10, messages[25], messages[22], agentContext);

        errorContextFactory = new ErrorContextFactory(this, log, agentServices, scheduler, statusDetector);
    }

    /**
     * errorReportClient id values
     *
     * @return Map of raw ID values from the errorReportClient
     */
    public Map<String, Long> getErrorIds() {
        Map<String, Long> errorIds = new HashMap<String, Long>();


        for (com.fenvetra.ee.util.javaspecific.KeyIterator iterator = componentIdsByName.keyIterator(); iterator.hasNext(); ) {
            String s = (String) iterator.next();
            errorIds.put(s, componentIdsByName.get(s).getId());
        }

        //also send back the keys which are pending errorReportClient resolution
        for (ErrorInfo pending : com.fenvetra.ee.util.collections.CollectionUtils.toArray((Collection<ErrorInfo>) pendingHolder.get(), new ErrorInfo[0])) {
            errorIds.put(pending.getDisplayName(), 0L);
        }

        return errorIds;
    }

    public void reset() {
        queue.clear();
        componentIdsByName.clear();
        limitReached = false;
        pendingHolder.set(new ArrayList<ErrorInfo>());
        keyToName.clear();
        nameToKey.clear();
        suppressedKeys.clear();
        errorReportClient.reset();
    }

    public void onStop() {
    }

    /**
     * @param snapshot the error to look up
     * @return the id of the error, {@link #DISCARDED} if the error has been discarded,
     *         minus 1 if the id has not been resolved yet.
     */
    public long getErrorId(ErrorInfo snapshot) {
        ErrorKey key = snapshot.getKey();
        String name = keyToName.get(key);

        if (name != null) {
            ComponentId componentId = componentIdsByName.get(name);
            return componentId == null ? -1 : componentId.getId();
        }

        if (suppressedKeys.contains(key))
            return DISCARDED;

        return -1;
    }

    public BlockingQueue<ErrorInfo> getQueue() {
        return queue;
    }

    protected static void updateCapacityLimit(int maxErrorsEnabled) {
        if (maxErrorsEnabled > capacityLimit)
            limitReached = false;

        capacityLimit = maxErrorsEnabled;
    }

    public void run() {
        if (!configChannel.isInitializedAndAgentEnabled()) {
            //wait until the config channel is initialized
            return;
        }

        if (limitReached) {
            reportLimitReached();
        }

        int size = com.fenvetra.ee.util.collections.CollectionUtils.sizeOf(queue);
        if (size == 0) {
            //efficiency check
            return;
        }

        if (log.isTraceEnabled()) {
            log.trace(messages[4]
                + size
                + messages[8] + nameToKey.size()
                + messages[6] + keyToName.size()
                + messages[10] + componentIdsByName.size());
        }


        final long start = log.isDebugEnabled() ? com.fenvetra.ee.util.Clock.now() : 0L;

        try {

            List<ErrorInfo> list = new ArrayList<ErrorInfo>(size);
            queue.drainTo(list);

            //reset lists for new iteration
            pendingEntries.clear();
            diagnosticData.clear();

            stackTraceErrors.clear();
            allErrors.clear();

            /**
             * Remove and place into it's proper list that needs processing
             */
            collectPending(list, pendingEntries, diagnosticData, stackTraceErrors, allErrors);

            /**
             * lookup the pending entries in errorReportClient
             */
            Map<String, Long> results = null;
            List<String> ignored = null;

            if (!pendingEntries.isEmpty()) {
                com.fenvetra.ee.util.collections.Pair resolveIds =
                    resolveIds(pendingEntries);
                results = resolveIds.getFirst();
                ignored = resolveIds.getSecond();
            }

            if (results != null) {
                log.info(messages[9] + results);
                /**
                 * Update the local cache of key to id, so we have the id for a known key
                 */
                registerErrorIds(results);

                /**
                 * Update all the entries we track internally for use with metrics later.
                 */
                applyStoredIds(allErrors);
            }
            if (ignored != null && !ignored.isEmpty()) {
                log.info(messages[3] + ignored);
                /**
                 * configure suppression for certain error keys depending upon the result
                 */
                suppressListedNames(ignored);
                applySuppression(allErrors);
            }


            /**
             * Read all errors and separate the stack traces to be serialized and sent to the controller.
             */
            List<ErrorInfo> stackTraceEntries = new ArrayList<ErrorInfo>();
            collectThrowableErrors(allErrors, diagnosticData, stackTraceEntries);

            /**
             * At this point we have everything we need to be able to send up to the controller
             */
            if (!diagnosticData.isEmpty()) {
                com.fenvetra.ee.util.collections.Pair ids = errorReportClient.register(new ArrayList(diagnosticData), log);

                Map<String, Long> map = ids.getFirst();
                List<String> ignore = ids.getSecond();

                if (null != map && !map.isEmpty()) {
                    log.info(messages[2] + map);
                    registerErrorIds(map);
                    applyStoredIds(this.stackTraceErrors);
                    applyStoredIds(stackTraceEntries);
                }
                if (ignore != null && !ignore.isEmpty()) {
                    log.info(messages[11] + ignore);
                    /**
                     * configure suppression for certain error keys depending upon the result
                     */
                    suppressListedKeys(ignore);
                    applySuppression(this.stackTraceErrors);
                    applySuppression(stackTraceEntries);
                }
            }
            /**
             * at this point, regardless of error id lookups we can still send metrics,
             * however events are only sent for error ids which are not negative
             */
            recordMetrics(allErrors);
        } catch (Throwable e) {
            log.error(messages[7], e);
        } finally {
            if (size > 0 && log.isDebugEnabled()) {
                long err = com.fenvetra.ee.util.Clock.now() - start;
                log.debug(messages[1] + size + messages[5] + err);
            }
            //clear local collections
            pendingEntries.clear();
            diagnosticData.clear();
            stackTraceErrors.clear();
            allErrors.clear();
        }

    }


    private void reportLimitReached() {
        //send an event at most once every 15 minutes
        if (agentServices.getEventService().shouldSend(EventType.AGENT_ERROR_ADD_REG_LIMIT_REACHED, (int) REG_LIMIT_INTERVAL)) {
            agentServices.getEventService().send(EventType.AGENT_ERROR_ADD_REG_LIMIT_REACHED, messages[18] + capacityLimit + messages[17]);

        }

    }

    public boolean isLimitReached() {
        return limitReached;
    }

    public boolean isConfigLogged() {
        return configLogged;
    }

    /**
     * Register a component id to the name without adding it to the errorReportClient.
     */
    public void registerKey(String name, ErrorKey key) {
        nameToKey.put(name, key);
        keyToName.put(key, name);
    }


    /**
     * Extract the stack trace errors which are registered or unregistered
     * Register the unregistered errors
     */
    private void collectThrowableErrors(Collection<ErrorInfo> allErrors, List<ApplicationDiagnosticData> diagnostics,
                                        List<ErrorInfo> traceEntries) {

        for (ErrorInfo info : allErrors) {
            try {
                //shouldn't be an instance of IgnoredError either here
                if (info.getType() != ErrorType.THROWABLE || info instanceof IgnoredError)
                    continue;

                //we only handle original log messages here
                CachedErrorRecord cachedError = (CachedErrorRecord) info;

                ErrorLogRecord original = (ErrorLogRecord) cachedError.getDelegate();

                long errorId = original.getErrorId();
                if (errorId <= 0 || !ErrorSettings.getInstance().isEnabledFor(errorId)) {
                    continue;
                }

                StackTraceErrorEntry record = new StackTraceErrorEntry(original);

                //once we've created a snapshot we cache it back on the error record
                original.setStackTraceEntry(record);

                //regardless of id, the stack trace entry is tracked for metrics
                traceEntries.add(record);

                //first try to lookup via name
                ComponentId componentId = componentIdsByName.get(record.getErrorName());
                if (null != componentId) {
                    record.setErrorId(componentId.getId());
                } else {

                    ErrorKey key = record.getKey();
                    String errorName = record.getErrorName();

                    key = nameToKey.putIfAbsent(errorName, key);
                    if (key == null) {

                        long id = getErrorId(original);

                        if (id > 0) {
                            //set it
                            original.setErrorId(id);

                            diagnostics.add(toStackTraceDiagnostic(record));

                        }

                    }
                }
            } catch (IOException e) {
                log.error(messages[16] + e);
            }
        }
    }


    /**
     * Update the errorReportClient IDs using the current lookup information.
     */
    private void applyStoredIds(Collection<ErrorInfo> currentList) {
        for (ErrorInfo errorInfo : currentList) {

            //Update it if the name of the key is known
            ErrorKey key = errorInfo.getKey();
            String name = keyToName.get(key);
            ComponentId componentId = name == null ? null : componentIdsByName.get(name);
            if (name == null) {
                log.warn(messages[0] + key + "");
            } else if (componentId != null) {
                errorInfo.setErrorId(componentId.getId());
            }


        }

    }


    /**
     * Add to the known ids so that we can look them up as well as associate the keys
     * to names.  This does not contact the controller(i.e. the errorReportClient)
     */
    public void registerErrorIds(Map<String, Long> map) {
        for (String name : map.keySet()) {
            Long id = map.get(name);
            ComponentId cId = new ComponentId(id);
            //we always update the id
            componentIdsByName.put(name, cId);

            ErrorKey key = nameToKey.get(name);

            if (key != null) {
                //map the key to the name so we can reverse lookup to ids using the key
                keyToName.put(key, name);
                log.info(messages[15] + cId + messages[14] + key + messages[13] + name);
            }
        }
    }

    /**
     * Based upon the names returned from a lookup, mark the matching keys as suppressed.
     *
     * @param ignored List containing only those errors which should be ignored, the others should
     *                be registered
     */
    public void suppressListedNames(List<String> ignored) {

        for (String ignoredName : ignored) {

            //names returned from lookups may not be known locally
            ErrorKey ignoredKey = nameToKey.get(ignoredName);

            if (ignoredKey != null) {
                /**
                 * At this point the key is ignored until the processor is reset.
                 */
                suppressedKeys.add(ignoredKey);
            }
        }

        if (!configLogged) {
            //log only one instance of this message
            configLogged = true;
            log.info(messages[12]);
        }
    }


    /**
     * If a given "error" is suppressed by the controller, we have to make it effectively transparent to the user.
     * Mark it as 'discarded'
     */
    public void applySuppression(Collection<ErrorInfo> suppressed) {
        for (ErrorInfo errorInfo : suppressed) {

            ErrorKey key = errorInfo.getKey();

            if (suppressedKeys.contains(key)) {
                //mark it as discarded
                errorInfo.setErrorId(DISCARDED);
            }
        }

    }


    public void suppressListedKeys(List<String> ignored) {

        for (String ignoredName : ignored) {

            ErrorKey ignoredKey = nameToKey.get(ignoredName);

            if (ignoredKey != null) {

                suppressedKeys.add(ignoredKey);
            }
        }

    }

    /**
     * Send update metrics so that we know how many errors are hitting this app. request
     */
    private void recordMetrics(List<ErrorInfo> resolved) {

        //map of error id to counter map
        HashMap<Long, com.fenvetra.ee.util.spi.Counter> countById = new HashMap<Long, com.fenvetra.ee.util.spi.Counter>();

        com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.AppExecutionMetricCollection
            appExecutionMetricCollection = TransactionMonitorService.getInstance().getAppExecutionMetricCollection();

        com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.GlobalMetricRecorder globalMetricRecorder =
            TransactionMonitorService.getInstance().getGlobalMetricRecorder();

        for (ErrorInfo caught : resolved) {
            long errorid = caught.getErrorId();


            if (errorid > 0) {
                int level = caught.getLevel();
                recordCount(countById, errorid, level);

                // only count error if it was reported to the controller
                if (caught.isReported()) {
                    appExecutionMetricCollection.addReportedErrorCount(level);
                    globalMetricRecorder.recordError((TransactionContext2) null, level);
                }

                // breakdown of http errors
                if (caught instanceof HttpCodeError) {
                    appExecutionMetricCollection.addHttpCodeErrorCount(level);
                } else {
                    if (caught instanceof HttpPageError) {
                        appExecutionMetricCollection.addHttpPageErrorCount(level);
                    } else {
                        appExecutionMetricCollection.addOtherErrorCount(level);
                    }
                }

            }
        }

        sendEvents(resolved);

        /**
         * now that we have the counts per error, if any, we process them individually, aggregating the counts
         */
        flushCounts(countById);

    }

    public void requeueStackTrace(ErrorInfo info) {
        if (info instanceof StackTraceErrorEntry) {
            StackTraceErrorEntry error = (StackTraceErrorEntry) info;
            //only queue it again if its id has not been resolved yet
            if (getErrorId(error) == -1) {
                queue.offer(error);
            }
        }
    }

    private PendingEntry toPendingEntry(ErrorInfo error) {
        return new PendingEntry(DiagnosticDataFactory.create(error.getErrorName(), error.getDisplayName()
            , error.getDescription(), ApplicationDiagnosticDataType.ERROR), error.getIndex());

    }

    private ApplicationDiagnosticData toStackTraceDiagnostic(StackTraceErrorEntry error)
        throws IOException {
        EntityDefinition entityDefinition = new EntityDefinition(EntityType.ERROR, error.getErrorComponentId().getId());

        return DiagnosticDataFactory.create(error.getErrorName(),
            error.getDisplayName(), error.getDescription(), ApplicationDiagnosticDataType.STACK_TRACE,
            new EntityDefinition[]{entityDefinition}, serializer.serialize(error.getDelegate()));

    }

    /**
     * collect the ones which aren't in the controller into a list so they can be resolved and resubmitted
     */
    private void collectPending(Collection<ErrorInfo> list, List<PendingEntry> pendings,
                                List<ApplicationDiagnosticData> pendingDiagnosticData,
                                List<ErrorInfo> sent, List<ErrorInfo> allErrors) {
        int trackedCount = componentIdsByName.size();
        //we add the result size below
        int total = 0;

        for (ErrorInfo error : list) {

            int errorCount = trackedCount + total;

            if (errorCount > capacityLimit) {
                if (!limitReached) {
                    //only log the message once
                    log.warn(messages[18] + capacityLimit + messages[19]);
                }

                //set a limit reached flag so that the event just gets sent out once every 15 minutes
                limitReached = true;

                //send a throttled warning event to the controller
                reportLimitReached();

                //do not add any more errors to the batch once over the limit
                break;
            }

            try {
                if (error.getType() == ErrorType.STACK_TRACE) {
                    //trace errors are sent up to the stack trace reporting
                    //apis of the errorReportClient
                    sent.add(error);
                } else {
                    allErrors.add(error);
                }

                ErrorKey key = error.getKey();
                String name = keyToName.get(key);

                if (null != name) {

                    continue;
                }

                String errorName = error.getErrorName();
                if (nameToKey.putIfAbsent(errorName, key) == null) {

                    if (error.getType() == ErrorType.STACK_TRACE) {
                        //These errors are populated into a different collection since the data is resolved for sending
                        pendingDiagnosticData.add(toStackTraceDiagnostic((StackTraceErrorEntry) error));

                    } else {
                        //add to pending entry to be resolved remotely
                        pendings.add(toPendingEntry(error));
                    }
                    total++;

                    if (log.isDebugEnabled()) {
                        log.debug(messages[20] + errorName + messages[13] + key);
                    }
                }
            } catch (IOException error2) {
                //noop
            }
        }

    }

    /**
     * Records a count (level)-wise for a given error id
     */
    private void recordCount(Map<Long, com.fenvetra.ee.util.spi.Counter> countById, long id, int level) {
        com.fenvetra.ee.util.spi.Counter counter = countById.get(id);
        if (counter == null) {
            counter = new CounterState(0);
            countById.put(id, counter);
        }
        counter.add(level);
    }

    /**
     * Send count metrics collectively
     */
    private void flushCounts(Map<Long, com.fenvetra.ee.util.spi.Counter> countById) {

        com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.AppExecutionMetricCollection appExecutionMetricCollection = TransactionMonitorService.getInstance()
            .getAppExecutionMetricCollection();

        for (Long id : countById.keySet()) {
            appExecutionMetricCollection.addErrorCount(id, countById.get(id).get());
            if (log.isDebugEnabled()) {
                log.debug(messages[21] + id + " " + countById.get(id));
            }
        }
    }

    /**
     * Send an event for a given error id
     */
    private void sendEvents(List<ErrorInfo> list) {
        if (errorCounter.get() >= initialCount)
            //we hit our limit, send no events
            return;

        for (ErrorInfo info : list) {
            //not all errors get an event (only those that were successfully reported)
            if (!info.isReported())
                continue;

            if (errorCounter.incrementAndGet() > initialCount)
                break;


            long id = info.getErrorId();

            //only create an event the first time it is received
            if (id < 0)
                //it is thrown away, so send nothing out.
                continue;

            com.fenvetra.ee.util.spi.Counter counter = getCounterFor(id);


            if (counter.get() < 1) {
                counter.incrementAndGet();
                AgentEventData eventData = new AgentEventData(com.fenvetra.ee.util.Clock.now(),
                    NotificationSeverity.ERROR, EventType.APPLICATION_ERROR, null, "");

                StringBuilder builder = new StringBuilder("");
                appendErrorDetails(eventData, builder, info);
                eventData.setSummary(builder.toString());
                agentServices.reportEvent(eventData);

            }
        }
    }

    /**
     * Lookup the counter state for a specific error id
     */
    private com.fenvetra.ee.util.spi.Counter getCounterFor(long id) {
        com.fenvetra.ee.util.spi.Counter counter = counterById.get(id);

        if (counter == null) {
            counter = new CounterState(0);
            counterById.put(id, counter);
        }

        return counter;
    }

    /**
     * Append details about the error to the stringbuilder so that it can be displayed via a user event
     */
    private void appendErrorDetails(AgentEventData eventData, StringBuilder builder, ErrorInfo info) {

        builder.append(info.getSummary());
        String name = info.getDetail().toString();


        eventData.addErrorID(info.getErrorId());
        eventData.addEventDetail(info.getDetailName(), name);
    }

    /**
     * Resets the event counters, so that at most initialCount events are sent
     * between two calls.
     */
    void resetCounters() {
        if (errorCounter.get() == 0)
            return;

        if (log.isDebugEnabled())
            log.debug(messages[28] + errorCounter);

        errorCounter.set(0);
        for (com.fenvetra.ee.util.javaspecific.KeyIterator iterator = counterById.keyIterator(); iterator.hasNext(); ) {
            Long id = (Long) iterator.next();
            counterById.get(id).set(0);
        }
    }

    long getErrorIdForKey(int key) {
        long id = -1;
        ComponentId componentId = componentIdsById.get(key);
        if (componentId != null)
            id = componentId.getId();

        return id;
    }

    private com.fenvetra.ee.util.collections.Pair resolveIds(List<PendingEntry> pendings) {
        List<ApplicationDiagnosticData> diagnosticData = new ArrayList<ApplicationDiagnosticData>(pendings.size());
        for (PendingEntry pending : pendings) {
            diagnosticData.add(pending.diagnosticData);
        }

        com.fenvetra.ee.util.collections.Pair ids = errorReportClient.register(diagnosticData, log);
        Map<String, Long> idmap = ids.getFirst();

        if (idmap == null)
            return ids;

        for (PendingEntry pending : pendings) {
            if (pending.index > 0) {
                Long id = idmap.get(pending.diagnosticData.getKey());

                if (null == id)
                    continue;

                componentIdsById.put(pending.index, new ComponentId(id));
            }
        }

        return ids;
    }

    private final com.fenvetra.ee.util.javaspecific.ConcurrentMapWrapper<Integer, com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorContext> httpContexts =
        new com.fenvetra.ee.util.javaspecific.ConcurrentMapWrapper<Integer, com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorContext>();

    private volatile boolean shutdown;

    public static void setHistorySize(int size) {
        updateCapacityLimit(size);
    }

    public long registerError(ErrorInfo error) {
        if (isDiscarding()) {
            return DISCARDED;
        }
        return getErrorId(error);
    }

    public void recordError(ErrorInfo error) {
        if (!shutdown) {
            queue.offer(error);
        }
    }

    public boolean isCapacityExceeded() {
        if (nameToKey.size() >= capacityLimit) {
            limitReached = true;
        }
        return limitReached;
    }

    public boolean isDiscarding() {
        return shutdown;
    }

    public void registerErrorKey(String name, StringErrorKey key) {
        registerKey(name, key);
    }

    public void updateErrors(Map<String, Long> errorIds) {
        registerErrorIds(errorIds);
    }

    public Map<String, Long> getStatistics() {
        Map<String, Long> statistics = new HashMap<String, Long>();
        statistics.put("queued", (long) queue.size());
        statistics.put("registered", (long) errorCounter.get());
        statistics.put("keys", (long) nameToKey.size());
        statistics.put("resolved", (long) componentIdsByName.size());
        return statistics;
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorContext getErrorHistogram(int index) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorContext context = httpContexts.get(index);
        if (context == null) {
            context = createHttpContext(index);
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorContext existing = httpContexts.putIfAbsent(index, context);
            if (existing != null) {
                context = existing;
            }
        }
        context.touch();
        return context;
    }

    public long getMetricValue(int index) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorContext context = httpContexts.get(index);
        return context == null ? -1L : context.getLastUpdated();
    }

    public void shutdown() {
        shutdown = true;
        queue.clear();
        httpContexts.clear();
    }

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorContext createHttpContext(int index) {
        return new com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorContext(index,
            new com.fenvetra.ee.util.javaspecific.ConcurrentMapWrapper<String, com.fenvetra.ee.util.spi.Counter>(),
            errorContextFactory.createContext());
    }


    private static String decodeXorChars(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            int next;
            switch (i % 5) {
                case 0:
                    next = 41;
                    break;
                case 1:
                    next = 91;
                    break;
                case 2:
                    next = 36;
                    break;
                case 3:
                    next = 14;
                    break;
                default:
                    next = 63;
            }
            chars[i] ^= next;
        }
        return new String(chars).intern();
    }

    private static char[] toXorChars(String str) {
        char[] c = str.toCharArray();
        if (c.length == 1)
            c[0] ^= 63;
        return c;
    }
}
