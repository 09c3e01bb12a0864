/*
 * Fronts the agent's transaction tracking: most public begin, end, join and property calls first
 * check isSuppressed(), then hand off to a TransactionMonitorController built over one shared
 * ContextStore, and turn any Throwable into a log entry and a null or false result. Only the
 * argument checks in setUniqueIdentifierForTransaction and the two beginOriginating methods throw
 * to the caller. The same store backs a StoreDemarcationSink, created on first use, that resolves
 * string correlation ids, and reset clears controller, store and sink together. Exit calls go to
 * an ExitCallTracker and object-to-context references go to a ReferenceCache fed by an
 * EventRecorder.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.util.ContextHelper;
import com.fenvetra.ee.util.IdGenerator;
import com.fenvetra.ee.util.collections.EventListener;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * A TransactionMonitor encapsulates the work of tracking transactions.
 */
public class TransactionMonitorFacade extends BaseExitInterceptor implements TransactionManager {

    /**
     * Not set here but in the static block, which runs after the MESSAGES initializer because
     * static initializers run in textual order; getLogger exposes it to the package.
     */
    private static final Logger logger;

    /**
     * Holds the running and finished transaction bookkeeping; it is handed the same store instance
     * as this facade, so lookups through getCorrelationContext and clearing in reset see the
     * contexts the controller created.
     */
    private final TransactionMonitorController controller;
    /**
     * Receives both beginExternalCall overloads and endExternalCall unchanged; each facade has its
     * own tracker, not shared with the controller.
     */
    private final ExitCallTracker exitCallTracker = new ExitCallTracker();

    /**
     * Assigned only in the constructors; the controller and the lazily built sink each capture
     * this instance, so pointing the field at a new store later would leave them working on the
     * old one.
     */
    private ContextStore store;
    /**
     * Maps arbitrary objects to correlation contexts for the put, contains and remove reference
     * methods; it is given eventRecorder when built.
     */
    private final ReferenceCache referenceCache;

    /**
     * Created by the field initializer, which runs before the constructor body, so it already
     * exists when the constructors pass it to the ReferenceCache.
     */
    private final EventListener eventRecorder = new EventRecorder();

    // Encoded message texts, decoded when the class is loaded.
    private static final String[] MESSAGES = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    /**
     * MESSAGES is already initialized when this runs, and the logger name is decoded the same way
     * as the message texts.
     */
    static
    {
        logger = Logger.getLogger(decode(toChars("")));
    }

    /**
     * The config's transaction limit goes to both congestionThreshold and the controller, while
     * expandedCapacity is taken from TransactionStateCache.defaultThreadTimeout rather than from
     * the config.
     */
    public TransactionMonitorFacade(IConfigManager configManager, Scheduler scheduler, ConfigData config) {
        super();
        int i = BaseExitInterceptor.guardCount;
        // The store must exist before the controller is built, because the controller receives
        // this same instance.
        store = new TransactionContextCache();
        congestionThreshold = config.getTransactionLimit();
        expandedCapacity = TransactionStateCache.defaultThreadTimeout;
        controller = new TransactionMonitorController(configManager, scheduler, config.getTransactionLimit(), store);
        
        referenceCache = new ReferenceCache(eventRecorder);
        if (AFastMethodInterceptor.guardEnabled) {
            i++;
            BaseExitInterceptor.guardCount = i;
        }
    }

    
    /**
     * maxRunning becomes congestionThreshold and maxFinished becomes expandedCapacity, and both
     * are passed to the five-argument controller constructor along with the store.
     */
    public TransactionMonitorFacade(IConfigManager configManager, Scheduler scheduler, int maxRunning, int maxFinished) {
    	super();
    	int i = BaseExitInterceptor.guardCount;
        store = new TransactionContextCache();
        congestionThreshold = maxRunning;
        expandedCapacity = maxFinished;
        controller = new TransactionMonitorController(configManager, scheduler, maxRunning, maxFinished, store);
        
        referenceCache = new ReferenceCache(eventRecorder);
        if(i != 0)
            AFastMethodInterceptor.guardEnabled = !AFastMethodInterceptor.guardEnabled;
    }    
    
    public ContextStore getContextStore()
    {
        return store;
    }

    /** first limit of the controller (pending-call limit), handed on when the demarcator is swapped */
    private int congestionThreshold;
    /** second limit of the controller (thread limit), handed on when the demarcator is swapped */
    private int expandedCapacity;
    /**
     * Volatile so that a context set on one thread is seen by others; it is stored before the
     * onInstrumentationContext hook runs, so the hook may read the field.
     */
    private volatile InstrumentationContext instrumentationContext;

    /**
     * Delegates to the onConfigChanged hook, which is empty in this class; subclasses override the
     * hook to react.
     */
    public void configure(ConfigData config, IConfigManager configManager)
    {
        onConfigChanged(config, configManager);
    }

    public void setInstrumentationContext(InstrumentationContext instrumentationContext)
    {
        this.instrumentationContext = instrumentationContext;
        onInstrumentationContext(instrumentationContext);
    }

    public void onAgentConfigChanged(AgentEvent event)
    {
        onAgentEvent(event);
    }

    public int getCongestionThreshold()
    {
        return congestionThreshold;
    }

    public int getExpandedCapacity()
    {
        return expandedCapacity;
    }

    /** Stop demarcating: forget all transactions and correlations. */
    public void shutdown()
    {
        // Same work as resetState: the controller, the store and, if it has been built, the sink
        // are all cleared.
        reset();
    }

    /**
     * The correlation context for a correlation id: a context itself, a call
     * key of a running transaction, or the key a transaction is registered under.
     */
    public AsyncCorrelationContext getCorrelationContext(Object correlationId)
    {
        // A null id returns null before any store or sink lookup.
        if (correlationId == null)
        {
            return null;
        }
        // A context passed in is returned as is, so callers may hold either a context or a key and
        // still get a context back.
        if (correlationId instanceof AsyncCorrelationContext)
        {
            return (AsyncCorrelationContext) correlationId;
        }
        TransactionContext2 transaction = null;
        // A CallKey is looked up directly in the store, and a String is resolved through the sink,
        // which is built on first use; any other type leaves transaction null and yields null.
        if (correlationId instanceof CallKey)
        {
            transaction = store.get((CallKey) correlationId);
        }
        else if (correlationId instanceof String)
        {
            transaction = getDemarcatorSink().findTransaction((String) correlationId);
        }
        return transaction != null ? transaction.getCorrelationContext() : null;
    }

    /** Register the transaction known under the old correlation id under the new one. */
    public void renameCorrelation(String oldCorrelationId, String newCorrelationId)
    {
        // Null ids or two equal ids make this a no-op.
        if (oldCorrelationId == null || newCorrelationId == null || oldCorrelationId.equals(newCorrelationId))
        {
            return;
        }
        DemarcationSink sink = getDemarcatorSink();
        TransactionContext2 transaction = sink.findTransaction(oldCorrelationId);
        // An old id that no transaction is registered under is ignored without logging.
        if (transaction != null)
        {
            sink.replaceTransactionKey(oldCorrelationId, newCorrelationId, transaction);
        }
    }

    /** string-keyed view over the context store, created on first use */
    private volatile StoreDemarcationSink demarcationSink;

    /**
     * Double-checked lazy creation: the volatile read skips the lock once the sink exists, and the
     * second read inside the lock stops two racing threads from each building a sink over the
     * store.
     */
    public DemarcationSink getDemarcatorSink()
    {
        StoreDemarcationSink sink = demarcationSink;
        if (sink == null)
        {
            synchronized (this)
            {
                sink = demarcationSink;
                if (sink == null)
                {
                    sink = new StoreDemarcationSink(store);
                    demarcationSink = sink;
                }
            }
        }
        return sink;
    }

    /**
     * These three hooks do nothing here; configure, onAgentConfigChanged and
     * setInstrumentationContext call them so that a subclass can react.
     */
    public void onAgentEvent(AgentEvent event) {
        // noop
    }

    public void onConfigChanged(ConfigData config, IConfigManager manager) {
    }

    public void onInstrumentationContext(InstrumentationContext ctx) {
    }

    public void resetState()
    {
        reset();
    }

    /**
     * Both counts are read from the controller, not computed from the store.
     */
    public int getRunningCount()
    {
        return controller.getRunningCount();
    }

    public int getFinishedCount()
    {
        return controller.getFinishedCount();
    }

    /**
     * The four reference methods pass straight through to the ReferenceCache and return what it
     * returns.
     */
    public AsyncCorrelationContext putReference(Object ref, AsyncCorrelationContext corr) {
        return referenceCache.put(ref, corr);
    }

    public AsyncCorrelationContext putReferenceIfAbsent(Object ref, AsyncCorrelationContext corr) {
        return referenceCache.putIfAbsent(ref, corr);
    }

    public boolean containsReference(Object ref) {
        return referenceCache.containsKey(ref);
    }

    public AsyncCorrelationContext removeReference(Object ref) {
        return referenceCache.remove(ref);
    }

    public void bindReferenceName(Object ref, String name) {
        throw new UnsupportedOperationException();
    }

    public String getReferenceName(Object ref) {
        throw new UnsupportedOperationException();
    }

    /**
     * Clears the controller first, then the store, then the sink; the sink is read once into a
     * local, and when it has not been built yet there is nothing to clear.
     */
    public void reset() {
        controller.reset();
        store.clear();
        StoreDemarcationSink sink = demarcationSink;
        if (sink != null) {
            sink.clear();
        }
    }

    /**
     * Nothing is buffered here, so there is nothing to write out.
     */
    public void flush() {}

    public void recordProperty(String name, String val)
    {
        controller.recordProperty(name, val);
    }

    /**
     * A null transaction or one without a correlation context is ignored; otherwise the controller
     * discards it.
     */
    public void finishTransaction(TransactionContext2 tc) {
        if (tc == null || tc.getCorrelationContext() == null) {
            return;
        }

        controller.discardTransaction(tc);
    }

    /**
     * Both overloads return the id produced by the tracker, which endExternalCall later takes back
     * to close the call.
     */
    @Override
    public String beginExternalCall(Map<String,String> ids, String exitPointURI, boolean waitForExternalCall)
    {
        return exitCallTracker.callWithMap(ids, exitPointURI,  waitForExternalCall);
    }

    @Override
    public String beginExternalCall(String exitPointURI, String externalFQDN, boolean waitForExternalCall)
    {
    	return exitCallTracker.callWithKey(exitPointURI, externalFQDN, waitForExternalCall);
    }

    @Override
    public void endExternalCall(boolean continuingFlow, String id)
    {
    	exitCallTracker.endExitCall(continuingFlow, id);
    }

    /**
     * An empty id logs at debug level and returns null before the suppression check runs; the
     * false flag passed to the controller differs from the true passed by
     * beginContinuingTransaction.
     */
    public String beginContinuingTransactionAndAddCurrentThread(String continuingFromId, String externalFqdn)
    {
        if (StringUtils.isEmpty(continuingFromId))
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(MESSAGES[33]);
            }
            return null;
        }
        // isSuppressed comes from BaseExitInterceptor and, when it holds, the call does nothing
        // and returns null; any Throwable, Errors included, is logged and turned into null so the
        // instrumented code keeps running.
        try
        {
            if (isSuppressed())
            {
                return null;
            }
            return controller.startCorrelatedTransaction(continuingFromId, externalFqdn, false);
        }
        catch (Throwable t)
        {
            logger.error(MESSAGES[32] + continuingFromId + MESSAGES[10] + MESSAGES[13]
                         + externalFqdn + "", t);
            return null;
        }
    }

    /**
     * Same as continueTransaction, returned as Object.
     */
    public Object startContinuingTransaction(AsyncCorrelationContext context) {
        return continueTransaction(context);
    }

    /**
     * A null context logs at debug level and returns null; otherwise the controller starts a
     * transaction from the context with the flag false.
     */
    public AsyncCorrelationContext continueTransaction(AsyncCorrelationContext context)
    {
        if (context == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(MESSAGES[26]);
            }
            return null;
        }
        try
        {
            if (isSuppressed())
            {
                return null;
            }
            return controller.startTransaction(context, false);
        }
        catch (Throwable t)
        {
            logger.error(MESSAGES[27] + context, t);
            return null;
        }
    }

    /**
     * Ends the current transaction without recording an error.
     */
    public boolean endContinuingTransactionAndRemoveCurrentThread()
    {
        return endContinuingTransactionAndRemoveCurrentThread(null);
    }

    public boolean endContinuingTransactionAndRemoveCurrentThread(Throwable error)
    {
        try
        {
            if (isSuppressed())
            {
                return false;
            }
            // The current transaction comes from the global TransactionMonitorService, not from
            // this facade's controller; when there is none, false is returned and nothing is
            // ended.
            TransactionContext2 ctx = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
            if (ctx == null)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(MESSAGES[1]);
                }
                return false;
            }
            AsyncCorrelationContext outgoing = ctx.getCorrelationContext();
            if (outgoing == null)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(MESSAGES[3]);
                }
                return false;
            }

            // The error is mapped once and recorded in two places: in the global error collector,
            // and on the caller's transaction, if one is found, where it is tagged with this
            // transaction's id.
            if (null != error)
            {
            	ErrorInfo mappedError = ErrorFactory.create(error, null);
            	
            	TransactionMonitorService.getTransactionMonitor().getErrorCollector().addError(mappedError);

            	// Also record the error on the transaction this one was called from.
            	AsyncCorrelationContext calledFromContext = outgoing.getCallerContext();
            	if (null != calledFromContext)
            	{
	            	// The caller's transaction is looked up through TransactionMonitorService's
	            	// sink rather than through this facade's getDemarcatorSink.
	            	TransactionContext2 calledFromTC = TransactionMonitorService.getDemarcatorSink().getTransaction(calledFromContext);
	            	if (null != calledFromTC)
	            	{
	            		String id = ContextHelper.getTransactionId(ctx);
	            		calledFromTC.getDetails().getErrorList().addError(mappedError, id);
	            	}
            	}

            }

            // The context is cast to CallKey for the controller; a context of another type raises
            // ClassCastException, which the catch below logs and turns into false.
            return controller.endTransaction((CallKey)outgoing, false);
        }
        catch (Throwable t)
        {
            logger.error(MESSAGES[2], t);
            return false;
        }
    }

    /**
     * Reads the id from TransactionMonitorService's sink; the result is null when suppressed or on
     * failure, and the two endOriginatingTransactionAndRemoveCurrentThread methods treat that null
     * as no transaction.
     */
    public String getUniqueIdentifierForTransaction()
    {
        try
        {
            if (isSuppressed())
            {
                return null;
            }
            return TransactionMonitorService.getDemarcatorSink().getUniqueIdentifier();
        }
        catch (Throwable t)
        {
            logger.error(MESSAGES[0], t);
            return null;
        }
    }

    public boolean setUniqueIdentifierForTransaction(String id)
    throws IllegalArgumentException
    {
        // This check runs before the try block, so the IllegalArgumentException reaches the caller
        // instead of being logged; failures inside the try return false.
        if (StringUtils.isEmpty(id))
        {
            throw new IllegalArgumentException(MESSAGES[30] + id + MESSAGES[29]);
        }
        try
        {
            if (isSuppressed())
            {
                return false;
            }

            return TransactionMonitorService.getDemarcatorSink().setUniqueIdentifier(id);
        }
        catch (Throwable t)
        {
            logger.error(MESSAGES[28], t);
            return false;
        }
    }

    /**
     * An empty id is logged at info level without a level check and returns false; otherwise the
     * controller joins the current thread to the transaction registered under that key.
     */
    public boolean addCurrentThreadToTransaction(String id, String externalFqdn, Map<String, String> correlation)
    {
        if (StringUtils.isEmpty(id))
        {
            logger.info(MESSAGES[20]);
            return false;
        }
        try
        {
            if (isSuppressed())
            {
                return false;
            }
            return controller.joinTransactionByKey(id, externalFqdn, correlation);
        }
        catch (Throwable t)
        {
            logger.error(MESSAGES[21] + id + "", t);
            return false;
        }
    }

    /**
     * A null context is logged at info level and returns false; the catch logs the FQDN and the
     * context together.
     */
    public boolean joinTransaction(AsyncCorrelationContext ctx, String externalFqdn, Map<String, String> correlation)
    {
        if (null == ctx)
        {
            logger.info(MESSAGES[8]);
            return false;
        }

        try
        {
            if (isSuppressed())
            {
                return false;
            }
            return controller.joinTransaction(ctx, externalFqdn, correlation);
        }
        catch (Throwable t)
        {
            logger.error(MESSAGES[6] + externalFqdn + MESSAGES[7] + ctx + "", t);
            return false;
        }
    }

    /**
     * Passes a null error code, so only the Throwable is reported.
     */
    public boolean removeCurrentThreadFromTransaction(Throwable errorToRecord)
    {
        return removeCurrentThreadFromTransaction(null, errorToRecord);
    }

    /**
     * The controller's reportError decides the result; it is false whenever tracking is suppressed
     * or any Throwable occurs.
     */
    public boolean removeCurrentThreadFromTransaction(String errorCode, Throwable errorToRecord)
    {
        try
        {
            if (isSuppressed())
            {
                return false;
            }
            return controller.reportError(errorCode, errorToRecord);
        }
        catch (Throwable t)
        {
            logger.error(MESSAGES[14], t);
            return false;
        }
    }

    /**
     * The activity name is stored through the controller's setDetail; the name appears in the
     * error log if that fails.
     */
    public boolean setActivityNameForCurrentThread(String activityName)
    {
        try
        {
            if (isSuppressed())
            {
                return false;
            }
            return controller.setDetail(activityName);
        }
        catch (Throwable t)
        {
            logger.error(MESSAGES[5] + activityName + "", t);
            return false;
        }
    }

    /**
     * Adds one property to the current thread's transaction; the addPropertiesForCurrentThread map
     * variant below follows the same pattern with addProperties.
     */
    public boolean addPropertyForCurrentThread(String key, String value)
    {
        try
        {
            if (isSuppressed())
            {
                return false;
            }
            return controller.addProperty(key, value);
        }
        catch (Throwable t)
        {
            logger.error(MESSAGES[31], t);
            return false;
        }
    }

    public boolean addPropertiesForCurrentThread(Map<String, String> data)
    {
        try
        {
            if (isSuppressed())
            {
                return false;
            }
            return controller.addProperties(data);
        }
        catch (Throwable t)
        {
            logger.error(MESSAGES[4], t);
            return false;
        }
    }

    public String extractTransactionHeaderFromJMSMessage(Object message)
    throws IllegalArgumentException
    {
        return null;
    }

    /**
     * An empty id is logged at info level and returns null before the suppression check.
     */
    public String beginContinuingTransaction(String continuingFromId, String externalFqdn)
    {
        if (StringUtils.isEmpty(continuingFromId))
        {
            logger.info(MESSAGES[9]);
            return null;
        }
        try
        {
            if (isSuppressed())
            {
                return null;
            }
            // The FQDN passed on is the GUID extracted from continuingFromId; an id that has no
            // GUID is logged and yields null.
            externalFqdn = StringUtils.extractGuid(continuingFromId);
            if (externalFqdn == null)
            {
                logger.info(MESSAGES[12] + continuingFromId);
                return null;
            }
            return controller.startCorrelatedTransaction(continuingFromId, externalFqdn, true);
        }
        catch (Throwable t)
        {
            logger.error(MESSAGES[11] + continuingFromId + MESSAGES[10] + MESSAGES[13]
                         + externalFqdn + "", t);
            return null;
        }
    }

    /**
     * Ends by key with the flag true, which matches the true that beginContinuingTransaction
     * passes when it starts the transaction.
     */
    public boolean endContinuingTransaction(String id)
    {
        if (StringUtils.isEmpty(id))
        {
            logger.info(MESSAGES[25]);
            return false;
        }

        try
        {
            if (isSuppressed())
            {
                return false;
            }
            return controller.endTransactionByKey(id, true);
        }
        catch (Throwable t)
        {
            logger.error(MESSAGES[24] + id + "", t);
            return false;
        }
    }

    /**
     * A null name throws to the caller, but an empty one does not; an empty FQDN is replaced by a
     * freshly generated id before the controller resumes from the correlation with the flag true.
     */
    public String beginOriginatingTransaction(String correlationName, String externalFQDN)
    throws IllegalArgumentException
    {

        if (correlationName == null)
        {
            throw new IllegalArgumentException(MESSAGES[15]);
        }

        try
        {
            if (isSuppressed())
            {
                return null;
            }
            if (StringUtils.isEmpty(externalFQDN))
            {
                externalFQDN = IdGenerator.generate();
            }
            return controller.resumeFromCorrelation(correlationName, externalFQDN, true);

        }
        catch (Throwable t)
        {
            logger.error(MESSAGES[17] + correlationName + MESSAGES[10] + MESSAGES[13]
                         + externalFQDN + "", t);
            return null;
        }
    }

    /**
     * An empty id is logged at info level; otherwise the transaction registered under the id is
     * stopped with the flag true.
     */
    public boolean endOriginatingTransaction(String id)
    {
        if (StringUtils.isEmpty(id))
        {
            logger.info(MESSAGES[19]);
            return false;
        }

        try
        {
            if (isSuppressed())
            {
                return false;
            }
            return controller.stopTransactionByKey(id, true);
        }
        catch (Throwable t)
        {
            logger.error(MESSAGES[18] + id + "", t);
            return false;
        }

    }

    /**
     * Same checks as beginOriginatingTransaction but passes false, pairing with
     * endOriginatingTransactionAndRemoveCurrentThread, which also stops with false.
     */
    public String beginOriginatingTransactionAndAddCurrentThread(String correlationName, String externalFQDN)
    {
        if (correlationName == null)
        {
            throw new IllegalArgumentException(MESSAGES[15]);
        }

        try
        {
            if (isSuppressed())
            {
                return null;
            }
            if (StringUtils.isEmpty(externalFQDN))
            {
                externalFQDN = IdGenerator.generate();
            }
            return controller.resumeFromCorrelation(correlationName, externalFQDN, false);

        }
        catch (Throwable t)
        {
            logger.error(MESSAGES[16] + correlationName + MESSAGES[10] + MESSAGES[13]
                         + externalFQDN + "", t);
            return null;
        }

    }

    /**
     * The id is found through getUniqueIdentifierForTransaction, which runs its own suppression
     * check and catch; a null id here means there is no transaction or the lookup failed.
     */
    public boolean endOriginatingTransactionAndRemoveCurrentThread()
    {
        try
        {
            if (isSuppressed())
            {
                return false;
            }
            String id = getUniqueIdentifierForTransaction();
            if (id == null)
            {
                logger.info(MESSAGES[23]);
                return false;
            }
            return controller.stopTransactionByKey(id, false);
        }
        catch (Throwable t)
        {
            logger.error(MESSAGES[22], t);
            return false;
        }
    }

    /**
     * Finds the id the same way as the no-argument variant, then ends the transaction through the
     * controller's endTransactionWithError with the code and Throwable.
     */
    public boolean endOriginatingTransactionAndRemoveCurrentThread(String errorCode, Throwable errorToRecord)
    {
        try
        {
            if (isSuppressed())
            {
                return false;
            }
            String id = getUniqueIdentifierForTransaction();
            if (id == null)
            {
                logger.info(MESSAGES[23]);
                return false;
            }
            return controller.endTransactionWithError(id, false, errorCode, errorToRecord);
        }
        catch (Throwable t)
        {
            logger.error(MESSAGES[22], t);
            return false;
        }
    }

    /**
     * Package-private access to the class logger for other classes in this package.
     */
    static Logger getLogger()
    {
        return logger;
    }

    /**
     * Returns the string's characters as a new array; only a one-character array is XORed with a
     * fixed value, and longer or empty input is returned unchanged for decode to process.
     */
    private static char[] toChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x75;
        }
        return chars;
    }

    /**
     * Works in place: each character is XORed with one of five keys picked by its index modulo 5,
     * so index 7 uses the key for remainder 2 and index 10 uses the key for remainder 0. The
     * result is interned, so equal decoded texts share one String instance.
     */
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
