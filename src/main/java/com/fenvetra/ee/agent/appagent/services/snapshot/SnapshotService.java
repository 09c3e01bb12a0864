/*
 * Coordinates request snapshots for the agent. The constructor wires a capture pipeline (recorder,
 * enricher and SnapshotSender feeding a SnapshotDispatcher), registers config listeners and an
 * ordered list of SnapshotPolicyHandler instances, then starts a call-stack sampler obtained from
 * the kernel. For each exit call context, the capture methods first ask the sampler whether
 * collection is possible, then let a pending trigger, a hotspot or the first handler that wants to
 * collect produce a Candidate. flushed later closes that candidate out with end time, error state
 * and sampler release. Stall reports skip candidates and send a RequestSegmentData straight
 * through the dispatcher. The handler list is swapped copy-on-write and the sampler reference is
 * volatile, so capture-path readers work without locking.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernelHolder;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernelLoader;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.AlternateCallStackSampler;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackConfigListener;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler3;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSettings;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.StandardCallStackSampler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotPolicyResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.BusinessTransactionConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigCacheEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.LazyServiceMetadata;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServiceMetadataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.agent.util.StackTraceCapture;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SnapshotService implements ConfigDataListener
{

    /**
     * The logger name comes from the same decoding routine as the string table; it runs during
     * static initialisation before encodedStrings is built, which works because decodeString
     * depends only on its argument.
     */
    private static final Logger logger = Logger.getLogger(decodeString(toObfuscatedChars("")));
    /**
     * Accepts finished candidates through submitCandidate; built from the recorder, enricher and
     * enrichment handler, and also handed to the dispatcher and its delivery handler.
     */
    private final SnapshotSender snapshotSink;
    /**
     * Agent identity from the kernel, used as both thread id and thread name in snapshot contexts
     * when the kernel cannot find the request's thread.
     */
    private final String agentIdentity;
    /**
     * Master handler list, changed only under its own monitor by registerHandler and
     * unregisterHandler; handlers is rebuilt from it after each change.
     */
    private final List<SnapshotPolicyHandler> registeredHandlers;
    /**
     * Built from the application name and maximum depth, and shared with the call-stack config
     * listener, SnapshotManager and every Candidate collect call.
     */
    private final CallStackSettings callStackConfig;
    /**
     * Sends snapshots, process snapshots and stall segments; it is started by startSending,
     * stopped by stop, and also registered as a property change listener.
     */
    private final SnapshotDispatcher snapshotSender;
    /**
     * Receives call-stack config data and the package and thread filter property changes, and
     * applies them to callStackConfig.
     */
    private final CallStackConfigListener callStackManager;
    /**
     * SnapshotManager acting as a policy handler as well as the source of session names and
     * deep-dive overrides.
     */
    private final SnapshotManager policyListener;
    /**
     * Shared by SnapshotSender, its EnrichmentHandler and reportStallSnapshot, so stall segments
     * and regular snapshots are enriched by the same instance.
     */
    private final SnapshotDataEnricher dataEnricher;
    /**
     * Published snapshot of registeredHandlers; it is replaced whole rather than mutated, so loops
     * over it in the capture path see a consistent list. Order decides precedence: the first
     * handler whose settings ask to collect wins.
     */
    private volatile java.util.List<SnapshotPolicyHandler> handlers;
    /**
     * Deep-dive flag that picks the deep-dive or default collection config on every collect call;
     * starts as enableService and changes only through setDeepDiveEnabled.
     */
    private volatile boolean enabled;
    /**
     * Volatile because switchCallStackMode replaces the sampler at run time; most methods copy it
     * to a local first so one call works with one sampler.
     */
    private volatile CallStackSampler3 callStackRecorder;

    /**
     * Builds the pipeline in dependency order: recorder and enricher before SnapshotSender, the
     * sink before the dispatcher, handlers before the sampler. The sampler is started and the
     * service registered with the kernel only after every field is assigned.
     */
    public SnapshotService(IConfigurationChannel broker, AgentKernel agentKernel, Map<String, String> config, SnapshotManager2 snapshotManager, String appName,
                           Instrumentation inst, Scheduler executorService,
                           IConfigManager configManager, boolean enableCallStacks, boolean enableService)
    {
        boolean debugEnabled = SnapshotSettings.debugEnabled;
        this.agentIdentity = AgentKernelLoader.getKernel().getAgentIdentity();
        // Maximum call-stack depth from config, with 0 passed to StringUtils.getInt as the
        // default.
        int maxDepth = StringUtils.getInt(config.get(SnapshotService.encodedStrings[12]), 0);
        // Package and thread filters are read raw here and handed to CallStackConfigListener,
        // which is also registered below for later changes to the same keys.
        String whitelistedPackages = (String) config.get(SnapshotService.encodedStrings[19]);
        String blacklistedPackages = (String) config.get(SnapshotService.encodedStrings[9]);
        String allowedThreads = (String) config.get(SnapshotService.encodedStrings[17]);
        String threadFilter = (String) config.get(SnapshotService.encodedStrings[21]);
        RequestSnapshotRecorder snapshotRecorder = new RequestSnapshotRecorder(inst);
        this.dataEnricher = new SnapshotDataEnricher();
        EnrichmentHandler enrichmentHandler = new EnrichmentHandler(dataEnricher);
        this.snapshotSink = new SnapshotSender(broker, snapshotRecorder, AgentKernelHolder.getKernel(), dataEnricher, enrichmentHandler, TransactionMonitorService.getTransactionMonitor());
        NodeStore snapshotStore = SnapshotConfig2.active ? new SnapshotQueue() : new SampledSnapshotStore();
        this.enabled = enableService;
        this.callStackConfig = new CallStackSettings(appName, maxDepth);
        this.callStackManager = new CallStackConfigListener(this.callStackConfig, whitelistedPackages, blacklistedPackages, allowedThreads, threadFilter);
        this.snapshotSender = new SnapshotDispatcher(AgentConfiguration.getSnapshotSenderConfig(), this.snapshotSink, new SnapshotDeliveryHandler(broker, this.snapshotSink, snapshotManager.getRegistry()));
        // TransactionInterceptor takes its initial value from config, then listens for changes to
        // that same property and to a config data stream, so it stays current after startup.
        TransactionInterceptor txInterceptor  = new TransactionInterceptor(config.get(SnapshotService.encodedStrings[11]));
        configManager.registerConfigPropertyChangeListener(SnapshotService.encodedStrings[24], SnapshotService.encodedStrings[11], txInterceptor);
        configManager.registerConfigDataChangeListener(SnapshotService.encodedStrings[25], txInterceptor);

        // Boolean.parseBoolean yields false for a missing value, so GUID-based snapshots stay off
        // unless the property reads true, ignoring case.
        boolean snapshotGuids = Boolean.parseBoolean(config.get(SnapshotService.encodedStrings[18]));
        SnapshotPolicyService snapshotPolicyService = new SnapshotPolicyService(snapshotGuids);
        configManager.registerConfigPropertyChangeListener(SnapshotService.encodedStrings[24], SnapshotService.encodedStrings[18], snapshotPolicyService);
        this.policyListener = new SnapshotManager(this.callStackConfig, agentKernel, AgentConfiguration.getSnapshotManagerConfig());

        // register Snapshot config listener
        configManager.registerConfigDataChangeListener(SnapshotService.encodedStrings[13], this.callStackManager);
        // Five property keys watched together; four of them are the filter keys read above, so
        // initial and updated values reach the same listener.
        String[] configPropertyNames = {SnapshotService.encodedStrings[17], SnapshotService.encodedStrings[9], SnapshotService.encodedStrings[19], SnapshotService.encodedStrings[21], SnapshotService.encodedStrings[10]};
        configManager.registerConfigPropertyChangeListener(SnapshotService.encodedStrings[24], configPropertyNames, this.callStackManager);
        configManager.registerConfigDataChangeListener(SnapshotService.encodedStrings[16], this);
        configManager.registerConfigPropertyChangeListener(SnapshotService.encodedStrings[24], SnapshotService.encodedStrings[20], this.snapshotSender);

        // Handler order matters: findSnapshotPolicy and createSnapshotForPolicy stop at the first
        // handler whose settings ask to collect, so ServiceInterceptor is consulted first and
        // DefaultSnapshotPolicy last.
        java.util.List policyHandlers = new ArrayList();
        policyHandlers.add(new ServiceInterceptor());
        policyHandlers.add(this.policyListener);
        policyHandlers.add(snapshotPolicyService);
        policyHandlers.add(txInterceptor);
        policyHandlers.add(new PeriodicSnapshotPolicy(executorService));
        policyHandlers.add(new ChannelSnapshotPolicy(broker, executorService));
        policyHandlers.add(new OnDemandSnapshotPolicy());
        policyHandlers.add(new DefaultSnapshotPolicy());
        // The constructor's list becomes handlers directly, while registeredHandlers gets its own
        // copy, so later registrations never mutate a list a reader may be iterating.
        this.handlers = policyHandlers;
        this.registeredHandlers = new ArrayList<SnapshotPolicyHandler>(handlers);

        // create the call stack sampler
        this.callStackRecorder = AgentKernelLoader.getKernel().createCallStackSampler(executorService, this.snapshotSender, agentKernel.getAgentContext(), enableCallStacks);
        if (logger.isDebugEnabled())
            logger.debug(SnapshotService.encodedStrings[15] + (enableCallStacks ? SnapshotService.encodedStrings[14] : SnapshotService.encodedStrings[22]) + SnapshotService.encodedStrings[23]);
        this.callStackRecorder.start();
        AgentKernelLoader.getKernel().registerSnapshotService(this);
        if (true == debugEnabled)
            AFastMethodInterceptor.controlFlag = !(AFastMethodInterceptor.controlFlag);
    }

    public CallStackSettings getCallStackConfig()
    {
        return this.callStackConfig;
    }

    public void applyTimestamps(ConfigRequest2 request)
    {
        handleRequest(request);
    }

    public void loadConfiguration(ConfigRequest2 request)
    {
        applyConfiguration(request);
    }

    /**
     * Applies business-transaction configurations to the handlers, then passes deep-dive overrides
     * to SnapshotManager only when the map has entries. Any Throwable is logged as a warning, so a
     * bad config push never reaches the caller.
     */
    public void applyConfiguration(ConfigRequest2 request)
    {
        try {
            BTConfigurations btConfigurations = request.getBTConfigurations();
            if (btConfigurations != null)
                applyConfigurations(btConfigurations);
            Map deepDiveOverrides = request.getDeepDiveOverrides();
            if ((deepDiveOverrides != null) && (deepDiveOverrides.size() > 0))
                this.policyListener.applyOverrides(deepDiveOverrides);
        } catch (Throwable t) {
            logger.warn(SnapshotService.encodedStrings[26], t);
        }
    }

    /**
     * Iterates the handlers snapshot taken at loop start, so a handler registered during the loop
     * gets configurations only on the next push.
     */
    private void applyConfigurations(BTConfigurations configurations)
    {
        boolean debugEnabled = SnapshotSettings.debugEnabled;
        for (SnapshotPolicyHandler handler : this.handlers) {
            handler.applyConfigurations(configurations);
            if (true == debugEnabled)
                break;
        }
    }

    /**
     * Query only: unlike beginSnapshot it neither starts tracking nor changes the context's
     * snapshotting flag.
     */
    public boolean isEligible(ExitCallContext exitCallContext)
    {
        CallStackSampler3 recorder = this.callStackRecorder;
        boolean eligible = recorder.canCollect(exitCallContext);
        return eligible;
    }

    /**
     * Starts sampler tracking only when collection is possible, and records the outcome on the
     * context with setSnapshotting on both paths.
     */
    public void beginSnapshot(ExitCallContext exitCallContext)
    {
        CallStackSampler3 recorder = this.callStackRecorder;
        boolean eligible = recorder.canCollect(exitCallContext);
        if (eligible) {
            this.callStackRecorder.track(exitCallContext);
            exitCallContext.setSnapshotting(true);
            return;
        }
        exitCallContext.setSnapshotting(false);
    }

    /**
     * Returns the settings of the first handler that wants to collect, filling in that handler's
     * policy when the settings carry none, and starts sampler tracking for the context. When no
     * handler asks, SnapshotSettings.defaults is returned rather than null. The assertion requires
     * a registered business transaction, because its id keys each handler lookup; it is checked
     * only when assertions are enabled.
     */
    public SnapshotSettings findSnapshotPolicy(ExitCallContext exitCallContext)
    {
        boolean debugEnabled = SnapshotSettings.debugEnabled;
        assert (exitCallContext.getBusinessTransaction().isRegistered()) : SnapshotService.encodedStrings[36];
        long btId = exitCallContext.getBusinessTransaction().getId();
        for (SnapshotPolicyHandler handler : this.handlers) {
            SnapshotSettings settings = handler.evaluate(exitCallContext, btId);
            if (settings.shouldCollect()) {
                if (settings.getPolicy() == null)
                    settings.setPolicy(handler.getPolicy());
                this.callStackRecorder.track(exitCallContext);
                return settings;
            }
            if (true == debugEnabled)
                break;
        }
        if (logger.isDebugEnabled())
            logger.debug(SnapshotService.encodedStrings[35]);
        return SnapshotSettings.defaults;
    }

    public void finishSnapshot(ExitCallContext exitCallContext)
    {
        this.callStackRecorder.track(exitCallContext);
    }

    /**
     * Decides whether this exit call gets a snapshot and records the answer with setSnapshotting;
     * a refusal from the sampler ends the call at once with false.
     */
    public void captureSnapshot(ExitCallContext exitCallContext, RootNodeDescriptor rootNode)
    {
        boolean debugEnabled = SnapshotSettings.debugEnabled;
        if (!this.callStackRecorder.canCollect(exitCallContext)) {
            exitCallContext.setSnapshotting(false);
            return;
        }
        boolean collected = false;
        // a pending trigger wins over a hotspot, a hotspot over the policy handlers
        decision:
        {
            // A forced or in-flight slow-session trigger goes to captureTriggeredSnapshot, and its
            // result alone decides collected, even when that result is false.
            if (exitCallContext.hasPendingTrigger()) {
                collected = captureTriggeredSnapshot(exitCallContext, rootNode);
                if (!(debugEnabled))
                    break decision;
            }
            // The hotspot branch only tags the context with a snapshot name and the current
            // hotspot settings; it leaves collected unchanged, so setSnapshotting below receives
            // whatever an earlier branch set.
            if ((HotspotSnapshotController.hotspotEnabled) && (HotspotSnapshotManager.isHotspot(exitCallContext.getBusinessTransaction().getId()))) {
                exitCallContext.setHotspotCaptured(true);
                exitCallContext.setSnapshotName(resolveSnapshotName(exitCallContext.getBusinessTransaction().getId()));
                if (logger.isDebugEnabled())
                    logger.debug(SnapshotService.encodedStrings[34] + exitCallContext.toString());
                exitCallContext.setHotspotSettings(HotspotSnapshotManager.getCurrentSettings());
                if (!(debugEnabled))
                    break decision;
            }
            // A candidate exists only when some handler asked to collect; collect then reports
            // whether data was actually captured, and only then is the candidate attached to the
            // context.
            Candidate candidate = createSnapshotForPolicy(exitCallContext);
            if (candidate != null) {
                // Example: with deep dive on, the deep-dive collection config is passed together
                // with deepDive true; with it off, the default config and false are passed.
                boolean deepDive = this.enabled;
                collected = candidate.collect(exitCallContext, rootNode, deepDive ? AgentConfiguration.getDeepDiveCollectionConfig() : AgentConfiguration.getDefaultCollectionConfig(), AgentConfiguration.getCallGraphConfig(), this.callStackRecorder, this.callStackConfig, deepDive);
                if (collected)
                    exitCallContext.setCandidate(candidate);
            }
        }
        // Tracking starts only for a collected snapshot, so the sampler does not follow contexts
        // that produced nothing.
        if (collected)
            this.callStackRecorder.track(exitCallContext);
        exitCallContext.setSnapshotting(collected);
    }

    /**
     * Thread-aware variant of captureSnapshot without the pending-trigger branch; collection
     * starts from the thread context's state and start node. When a hotspot matches, the method
     * returns after tagging the context and leaves its snapshotting flag as it was.
     */
    public void captureSnapshotForThread(ExitCallContext exitCallContext, ThreadContext threadContext, RootNodeDescriptor rootNode)
    {
        if (!this.callStackRecorder.canCollect(exitCallContext)) {
            exitCallContext.setSnapshotting(false);
            return;
        }
        if ((HotspotSnapshotController.hotspotEnabled) && (HotspotSnapshotManager.isHotspot(exitCallContext.getBusinessTransaction().getId()))) {
            exitCallContext.setHotspotCaptured(true);
            exitCallContext.setSnapshotName(resolveSnapshotName(exitCallContext.getBusinessTransaction().getId()));
            if (logger.isDebugEnabled())
                logger.debug(SnapshotService.encodedStrings[34] + exitCallContext.toString());
            exitCallContext.setHotspotSettings(HotspotSnapshotManager.getCurrentSettings());
            if (!(SnapshotSettings.debugEnabled))
                return;
        }
        Candidate candidate = createSnapshotForPolicy(exitCallContext);
        boolean collected = false;
        if (candidate != null) {
            boolean deepDive = this.enabled;
            collected = candidate.collectForThread(exitCallContext, rootNode, deepDive ? AgentConfiguration.getDeepDiveCollectionConfig() : AgentConfiguration.getDefaultCollectionConfig(), AgentConfiguration.getCallGraphConfig(), this.callStackRecorder, this.callStackConfig, threadContext.getThreadState(), threadContext.getStartNode(), deepDive);
            if (collected) {
                exitCallContext.setCandidate(candidate);
                this.callStackRecorder.track(exitCallContext);
            }
        }
        exitCallContext.setSnapshotting(collected);
    }

    /**
     * Builds a candidate for a forced snapshot or, failing that, an in-flight slow session, which
     * also carries its session info as trigger info. With neither, nothing is collected and false
     * is returned.
     */
    private boolean captureTriggeredSnapshot(ExitCallContext exitCallContext, RootNodeDescriptor rootNode)
    {
        Candidate candidate = null;
        boolean collected = false;
        if (exitCallContext.isForcedSnapshot()) {
            candidate = exitCallContext.createCandidate(SnapshotService.encodedStrings[8], null, this);
        }
        else
        if (exitCallContext.isInflightSlowSession()) {
            // The policy name is derived from the INFLIGHT_SLOW_SESSION constant through
            // SnapshotPolicyResolver.
            String inflightPolicy = SnapshotPolicyResolver.policyName(SnapshotPolicy.INFLIGHT_SLOW_SESSION.toString());
            candidate = exitCallContext.createCandidate(inflightPolicy, exitCallContext.getInflightSessionInfo(), this);
        }
        if (candidate != null) {
            if (logger.isDebugEnabled())
                logger.debug(SnapshotService.encodedStrings[6] + (exitCallContext.isInflightSlowSession() ? SnapshotService.encodedStrings[7] : "") + SnapshotService.encodedStrings[5] + exitCallContext + "");
            boolean deepDive = this.enabled;
            collected = candidate.collect(exitCallContext, rootNode, deepDive ? AgentConfiguration.getDeepDiveCollectionConfig() : AgentConfiguration.getDefaultCollectionConfig(), AgentConfiguration.getCallGraphConfig(), this.callStackRecorder, this.callStackConfig, deepDive);
            if (collected)
                exitCallContext.setCandidate(candidate);
        }
        return collected;
    }

    /**
     * Returns a candidate for the first handler whose settings ask to collect, or null when none
     * does. The name comes from the settings' policy when it has one, otherwise from the handler's
     * own; policy details and collection options are copied onto the candidate. Unlike
     * findSnapshotPolicy this starts no tracking; callers do that after a successful collect.
     */
    private Candidate createSnapshotForPolicy(ExitCallContext exitCallContext)
    {
        boolean debugEnabled = SnapshotSettings.debugEnabled;
        long btId = exitCallContext.getBusinessTransaction().getId();
        for (SnapshotPolicyHandler handler : this.handlers) {
            SnapshotSettings settings = handler.evaluate(exitCallContext, btId);
            if (settings.shouldCollect()) {
                String policyName = EnumUtils.enumNameCopy(handler.getPolicy(), handler.getPolicy());
                if (settings.getPolicy() != null)
                    policyName = EnumUtils.enumNameCopy(settings.getPolicy(), settings.getPolicy());
                if (logger.isDebugEnabled())
                    logger.debug(SnapshotService.encodedStrings[37] + exitCallContext + SnapshotService.encodedStrings[38] + handler.getPolicy() + "");
                Candidate candidate = exitCallContext.createCandidate(policyName, settings.getTriggerInfo(), this);
                candidate.setPolicyDetails(settings.getPolicyDetails());
                candidate.setCollectionOptions(settings.getCollectionOptions());
                return candidate;
            }
            if (true == debugEnabled)
                break;
        }
        return null;
    }

    /**
     * Marks the context for an error-sampling snapshot only when no candidate is attached yet and
     * ErrorSettings accepts sampleKey. There is no collect call here, only a start time from the
     * context clock and the snapshotting flag.
     */
    public void captureErrorSnapshot(ExitCallContext exitCallContext, long sampleKey)
    {
        if (exitCallContext.getCandidate() == null && ErrorSettings.getInstance().shouldCaptureError(sampleKey)) {
            Candidate candidate = exitCallContext.createCandidate(EnumUtils.enumName(SnapshotPolicy.ERROR_SAMPLING, SnapshotPolicy.ERROR_SAMPLING), null, this);
            exitCallContext.setCandidate(candidate);
            candidate.setStartTime(exitCallContext.getClock().currentTime());
            exitCallContext.setSnapshotting(true);
        }
    }

    /**
     * Attaches a hotspot candidate only while the sampler is collecting and no candidate exists,
     * so a trigger, policy or error candidate already on the context is not replaced.
     */
    public void captureHotspotSnapshot(ExitCallContext exitCallContext, HotspotTracker tracker)
    {
        if ((this.callStackRecorder.isCollecting()) && (exitCallContext.getCandidate() == null)) {
            long btId = exitCallContext.getBusinessTransaction().getId();
            String policyName = EnumUtils.enumName(SnapshotPolicy.HOTSPOT, SnapshotPolicy.HOTSPOT);
            Candidate candidate = exitCallContext.createCandidate(policyName, null, this);
            exitCallContext.setCandidate(candidate);
            // A session name already on the context is reused; otherwise the candidate becomes a
            // session snapshot named by SnapshotManager for this transaction id.
            if (exitCallContext.hasSessionName()) {
                candidate.setSessionName(exitCallContext.getSessionName());
                if (logger.isDebugEnabled()) {
                    logger.debug(SnapshotService.encodedStrings[1] + exitCallContext.getSessionName() + SnapshotService.encodedStrings[2]);
                    if (SnapshotSettings.debugEnabled) {
                        candidate.setSessionSnapshot(true);
                        candidate.setSessionName(this.policyListener.findSessionName(btId));
                    }
                }
            } else {
                candidate.setSessionSnapshot(true);
                candidate.setSessionName(this.policyListener.findSessionName(btId));
            }
            candidate.setStartTime(exitCallContext.getClock().currentTime());
            // Exit calls recorded so far reach the candidate twice: set as its list and also
            // linked to it.
            candidate.setExitCalls(exitCallContext.getExitCalls());
            candidate.linkExitCalls(exitCallContext.getExitCalls());
            candidate.setHotspotTracker(tracker);
            exitCallContext.setSnapshotting(true);
            if (logger.isDebugEnabled())
                logger.debug(SnapshotService.encodedStrings[0] + candidate.getSnapshotData().getId() + SnapshotService.encodedStrings[3]);
        }
    }

    /**
     * Closes the attached candidate once: a context without one is ignored and a candidate already
     * flushed is left alone. Error info and end time are set inside try. The finally block
     * releases sampler state for collected candidates with a call graph, notifies the kernel and
     * completes the candidate, even when setting the end time threw.
     */
    public void flushed(ExitCallContext exitCallContext)
    {
        Candidate candidate = exitCallContext.getCandidate();
        if ((candidate != null))
        {
            if (candidate.isFlushed())
                return;
            if (logger.isDebugEnabled())
                logger.debug(SnapshotService.encodedStrings[32] + exitCallContext + "");
            try
            {
                if (exitCallContext.hasError())
                {
                    candidate.setError(true);
                    candidate.setErrorInfo(exitCallContext.getErrorInfo());
                }
                candidate.setEndTime(exitCallContext.getClock().currentTime());
            }
            catch (Throwable t)
            {
                logger.error(SnapshotService.encodedStrings[33], t);
            }
            finally
            {
                if ((candidate.isCollected()) && (candidate.hasCallGraph()))
                    this.callStackRecorder.release(exitCallContext);
                AgentKernelLoader.getKernel().onSnapshotFlushed(this.callStackRecorder, exitCallContext);
                candidate.complete();
            }
        }
    }

    /**
     * Sends a stall report as a standalone RequestSegmentData rather than through a Candidate. The
     * start time is converted to server time with the channel's skew handler, while the local
     * start comes from the context clock; the stack dump is taken only when stallDumpEnabled is
     * set.
     */
    public void reportStallSnapshot(ExitCallContext exitCallContext, ThreadContext threadContext,
                                    IConfigurationChannel broker, Thread thread, String summary, int delayedDeepDiveOffset, boolean stallDumpEnabled, long startTime, int timeElapsedInMIllis)
    {
        boolean debugEnabled = SnapshotSettings.debugEnabled;
        BusinessTransaction2 transaction = exitCallContext.getBusinessTransaction();

        RequestSegmentData data = new RequestSegmentData();
        data.setServerStartTime(broker.getSkewHandler().toServerTime(startTime));
        data.setTimeTakenInMilliSecs(timeElapsedInMIllis);
        RequestUserExperience experience = RequestUserExperience.STALL;
        data.setUserExperience(EnumUtils.enumNameCopy(experience, experience));
        data.setLocalStartTime(exitCallContext.getClock().getStartTime());
        data.setRequestGUID(exitCallContext.getRequestGuid());
        data.setDelayedDeepDiveOffSet(delayedDeepDiveOffset);
        data.setBusinessTransactionId(transaction.getId());
        if (stallDumpEnabled)
            data.setStallDump(StackTraceCapture.dumpStack(thread));
        data.setThreadID(Long.toString(StackTraceCapture.getThreadId(thread)));
        data.setThreadName(StackTraceCapture.getThreadName(thread));
        data.setSummary(summary);
        // Exit calls start as the empty array and are replaced after enrichment with the context's
        // snapshot exit calls.
        data.setSnapshotExitCalls(SnapshotExitCall.EMPTY);
        data.setApplicationComponentId(broker.getComponentID());
        data.setApplicationComponentNodeId(broker.getNodeID());


        // An empty call chain marks this segment as first in chain; otherwise the chain is
        // converted and sent.
        List callchain = exitCallContext.getCallChain();
        if (callchain.isEmpty()) {
            data.setFirstInChain(true);
            if (debugEnabled)
                data.setCallChain(ComponentEntry.toCallChain(callchain));
        } else {
            data.setCallChain(ComponentEntry.toCallChain(callchain));
        }
        // Enrichment works on a context built for this transaction and thread, set to STALL so it
        // matches the segment's user experience.
        SnapshotTransactionContext transactionContext = addContext(exitCallContext, transaction, threadContext);
        transactionContext.setUserExperience(RequestUserExperience.STALL);
        dataEnricher.enrich(data, transactionContext);

        data.setSnapshotExitCalls(CollectionUtil.toArray(exitCallContext.getExitCalls().getSnapshotExitCalls(), SnapshotExitCall.EMPTY));
        Map properties = exitCallContext.getBusinessData();
        // Empty business data is sent as the shared empty array rather than as a converted empty
        // map.
        if (properties.size() == 0)
        {
            data.setBusinessData(NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY);
            if (debugEnabled)
                data.setBusinessData(NameValuePair.convertMap(properties));
        }
        else
        {
            data.setBusinessData(NameValuePair.convertMap(properties));
        }

        // Sent straight through the dispatcher, unlike candidates, which go through submitSnapshot
        // or submitCandidate.
        this.snapshotSender.sendSegment(data);

        if (AFastMethodInterceptor.controlFlag == true)
            SnapshotSettings.debugEnabled = debugEnabled ? false : true;
    }

    /**
     * Builds the context used for enrichment: transaction, request GUID and segment id, entry
     * point and business data from addTransactionContext, plus start time, thread identity, custom
     * and correlation data and the forced flag. When the kernel finds no thread, thread id and
     * name both fall back to the agent identity; stall info on the context sets STALL.
     */
    private SnapshotTransactionContext addContext(ExitCallContext exitCallContext, BusinessTransaction2 transaction, ThreadContext threadContext)
    {

        SnapshotTransactionContext transactionContext = new SnapshotTransactionContext(transaction, exitCallContext.getRequestGuid(), exitCallContext.getRequestSegmentId());
        this.addTransactionContext(exitCallContext, threadContext, transaction, transactionContext);
        transactionContext.setEntryPointType( exitCallContext.getEntryPointType());
        transactionContext.setLocalStartTime(exitCallContext.getClock().getStartTime());
        Thread thread = AgentKernelLoader.getKernel().getThread(exitCallContext);
        String agentThreadId = this.agentIdentity;
        String agentThreadName = this.agentIdentity;
        if (thread != null) {
            agentThreadId = Long.toString(StackTraceCapture.getThreadId(thread));
            agentThreadName = StackTraceCapture.getThreadName(thread);
        }
        transactionContext.setThreadId(agentThreadId);
        transactionContext.setThreadName(agentThreadName);
        transactionContext.setCustomData(exitCallContext.getCustomData());
        transactionContext.setForcedSnapshot(exitCallContext.isForcedSnapshot());
        transactionContext.setCorrelationData(exitCallContext.getCorrelationData());
        if (exitCallContext.getStallInfo() != null)
        {
            transactionContext.setUserExperience(RequestUserExperience.STALL);
        }
        return transactionContext;
    }

    /**
     * Collects entry-point and service-metadata contexts for the transaction. The list is set only
     * when a current config entry exists, while business data is set even without one. Any
     * Throwable is logged as a warning and leaves the context partly filled instead of failing the
     * caller.
     */
    private void addTransactionContext(ExitCallContext exitCallContext, ThreadContext threadContext, BusinessTransaction2 transaction,
                                       SnapshotTransactionContext transactionContext)
    {
        List transactionContexts = new ArrayList();
        try
        {
            ConfigCacheEntry entry = TransactionMonitorService.getTransactionConfig().getCurrentConfig();
            if (entry != null)
            {
                BusinessTransactionConfig businessConfig = entry.getBusinessTransactionConfig(transaction.getConfigId());

                // Without a thread context the entry point is the shared EMPTY instance, so the
                // list holds an entry-point element whenever a config entry exists.
                EntryPointTransactionContext entryPoint = EntryPointTransactionContext.EMPTY;
                if (threadContext != null)
                {
                    HttpRequestInfo request = threadContext.getHttpRequest();
                    entryPoint = new EntryPointTransactionContext(TransactionMonitorService.getTransactionMonitor(), exitCallContext, businessConfig.getEntryPointConfig(), request, threadContext.getRequestAttributes());
                }
                transactionContexts.add(entryPoint);

                if (exitCallContext != null)
                {
                    TransactionContext3 transactionDataContext = exitCallContext.getTransactionDataContext();
                    if (transactionDataContext != null)
                    {
                        // Only LazyServiceMetadata data contexts are wrapped and added; a data
                        // context of any other type is skipped.
                        if (transactionDataContext instanceof LazyServiceMetadata)
                        {
                            transactionContexts.add(new ServiceMetadataContext((LazyServiceMetadata) transactionDataContext));
                        }
                    }
                }

                transactionContext.setTransactionContexts(transactionContexts);
            }
            transactionContext.setBusinessData( exitCallContext.getBusinessData());

        }
        catch (Throwable e)
        {
            logger.warn(SnapshotService.encodedStrings[4], e);
        }
    }


    @Override
    public void handleRequest(ConfigRequest2 request2) {
    }

    public void setCallStackActive(boolean active) {
        CallStackSampler3 recorder;
        recorder = this.callStackRecorder;
        recorder.setActive(active);
    }

    /**
     * Stops the dispatcher first, then the sampler that is current at this moment.
     */
    public void stop() {
       this.snapshotSender.stop();
        CallStackSampler3 recorder;
        recorder = this.callStackRecorder;
        recorder.stop();
    }

    /**
     * Sending begins only here; the constructor builds the dispatcher but never starts it.
     */
    public void startSending()
    {
        this.snapshotSender.start();
    }

    /**
     * Emits debug events only when snapshot listeners exist. With a candidate attached, an event
     * carrying its policy name and details is sent and the method normally returns; otherwise a
     * second event without them is sent. Failures are logged, not thrown.
     */
    public void emitDebugEvent()
    {
        if (AgentDebugEventSender.hasSnapshotListeners)
        {
            try
            {
                ExitCallContext exitCallContext = TransactionMonitorService.getTransactionMonitor().getCurrentContext();
                if (exitCallContext != null)
                {
                    Candidate snapshot = exitCallContext.getCandidate();
                    if (snapshot != null)
                    {
                        AgentDebugEventSender.getInstance().onEvent(
                                new AgentDebugSnapshotEvent(SnapshotService.encodedStrings[27], this.callStackRecorder.toString(), exitCallContext.hasPendingTrigger() ? SnapshotService.encodedStrings[28]
                                        : SnapshotService.encodedStrings[30], exitCallContext.getRequestGuid(), snapshot.getPolicyName(), exitCallContext.getBusinessTransaction().getName(), snapshot.getDetails()));
                        if (!SnapshotSettings.debugEnabled)
                            return;
                    }
                    AgentDebugSnapshotEvent debugEvent = new AgentDebugSnapshotEvent(SnapshotService.encodedStrings[29], this.callStackRecorder.toString(), exitCallContext.hasPendingTrigger() ? SnapshotService.encodedStrings[28]
                            : SnapshotService.encodedStrings[30], exitCallContext.getRequestGuid(), null, exitCallContext.getBusinessTransaction().getName(), null);

                    AgentDebugEventSender.getInstance().onEvent(debugEvent);
                }
            }
            catch (Throwable e)
            {
                logger.error(e.toString(), e);
            }
        }
    }

    /**
     * Goes to the dispatcher, whereas submitCandidate goes to SnapshotSender.
     */
    public void submitSnapshot(Candidate candidate) {
        this.snapshotSender.sendSnapshot(candidate);
    }

    public void submitProcessSnapshot(ProcessSnapshotData processSnapshot) {
        this.snapshotSender.sendProcessSnapshot(processSnapshot);
    }

    public void setMaxDepth(int maxDepth) {
        CallStackSampler3 recorder = this.callStackRecorder;
        recorder.setMaxDepth(maxDepth);
    }

    public void setCallStackCollecting(boolean actual) {
        CallStackSampler3 recorder = this.callStackRecorder;
        recorder.setCollecting(actual);
    }

    /**
     * Switches only when the requested mode differs from the current sampler: call stacks
     * requested while an AlternateCallStackSampler is active, or refused while a
     * StandardCallStackSampler is active. Example: true with a StandardCallStackSampler does
     * nothing. The replacement is published to the volatile field before it is started.
     */
    public void switchCallStackMode(boolean enableCallStacks)
    {
        if (((enableCallStacks) && ((this.callStackRecorder instanceof AlternateCallStackSampler))) || ((enableCallStacks == false) && ((this.callStackRecorder instanceof StandardCallStackSampler)))) {
            CallStackSampler3 recorder;
            recorder = this.callStackRecorder;
            this.callStackRecorder = recorder.switchMode();
            this.callStackRecorder.start();
            logger.info(SnapshotService.encodedStrings[39]+ (enableCallStacks ? SnapshotService.encodedStrings[14] : SnapshotService.encodedStrings[22]) + SnapshotService.encodedStrings[40]);
        }
    }

    /**
     * Logs only on a real change, so repeated calls with the same value are silent.
     */
    public void setDeepDiveEnabled(boolean deepDiveEnabled) {
        if (deepDiveEnabled != this.enabled) {
            this.enabled = deepDiveEnabled;
            logger.info(SnapshotService.encodedStrings[31] + deepDiveEnabled);
        }
    }

    /**
     * Copy-on-write: the master list changes under its lock and a fresh copy is published to
     * handlers, so loops already running keep the old list. A new handler is appended and is
     * therefore consulted after the existing ones.
     */
    public void registerHandler(SnapshotPolicyHandler handler) {
        synchronized (this.registeredHandlers) {
            this.registeredHandlers.add(handler);
            this.handlers = new ArrayList<>(this.registeredHandlers);
        }
    }

    /**
     * List.remove drops only the first equal element; an unknown handler leaves the list as it
     * was, though a new copy is still published.
     */
    public void unregisterHandler(SnapshotPolicyHandler handler) {
        synchronized (this.registeredHandlers) {
            this.registeredHandlers.remove(handler);
            this.handlers = new ArrayList<>(this.registeredHandlers);
        }
    }

    /**
     * True when a SnapshotManager or TransactionInterceptor handler reports a session name for the
     * id.
     */
    public boolean hasSnapshotFor(long guid) {
        String snapshotName = resolveSnapshotName(guid);
        return (snapshotName != null);
    }

    /**
     * Asks handlers in order for a session name; only SnapshotManager and TransactionInterceptor
     * instances answer, and other handlers are skipped. Outside debug mode the first non-null name
     * wins; null means no handler knows the id.
     */
    public String resolveSnapshotName(long btId) {
        boolean debugEnabled = SnapshotSettings.debugEnabled;
        String snapshotName = null;
        for (SnapshotPolicyHandler handler : this.handlers) {
            lookup:
            {
                if ((handler instanceof SnapshotManager)) {
                    snapshotName = ((SnapshotManager) handler).findSessionName(btId);
                    if (!debugEnabled)
                        break lookup;
                }
                if ((handler instanceof TransactionInterceptor))
                    snapshotName = ((TransactionInterceptor) handler).findSessionName(btId);
            }
            if (((snapshotName != null) && (!(debugEnabled)))
                    || (true == debugEnabled))
                break;
        }
        return snapshotName;
    }

    public void flush() {
        this.snapshotSender.flush();
    }

    /**
     * Hands the candidate to SnapshotSender and returns whatever its submit reports.
     */
    public boolean submitCandidate(Candidate candidate) {
        return this.snapshotSink.submit(candidate);
    }

    /**
     * Same as submitCandidate.
     */
    public boolean persistSnapshot(Candidate candidate) {
        return submitCandidate(candidate);
    }

    /**
     * Flushes the dispatcher only when sampled is true; false does nothing.
     */
    public void persistSnapshot(boolean sampled) {
        if (sampled) {
            flush();
        }
    }

    /**
     * Same as captureSnapshotForThread.
     */
    public void captureSnapshotWithSegment(ExitCallContext exitCallContext, ThreadContext threadContext, RootNodeDescriptor rootNode) {
        captureSnapshotForThread(exitCallContext, threadContext, rootNode);
    }

    /**
     * Same as flushed.
     */
    public void completeSnapshot(ExitCallContext exitCallContext) {
        flushed(exitCallContext);
    }

    /**
     * Returns the argument's chars, XORing the single char with 68 when the string has length one;
     * empty and longer strings pass through unchanged.
     */
    private static char[] toObfuscatedChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            char[] target = chars;
            int index = 0;
            char first = target[index];
            target[index] = (char) (first ^ 68);
        }
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its index modulo 5, cycling through 7, 92, 50,
     * 88 and 68; for example index 7 gives 7 % 5 = 2 and uses 50. The interned result lets equal
     * entries share one String instance.
     */
    private static String decodeString(char[] encoded)
    {
        int size = encoded.length;
        for (int i = 0; i < size; i++)
        {
            char[] chars = encoded;
            int index = i;
            char charAtIndex = chars[index];
            switch (i % 5)
            {
                case 0:
                    encoded[index] = (char) (charAtIndex ^ 7);
                    break;
                case 1:
                    encoded[index] = (char) (charAtIndex ^ 92);
                    break;
                case 2:
                    encoded[index] = (char) (charAtIndex ^ 50);
                    break;
                case 3:
                    encoded[index] = (char) (charAtIndex ^ 88);
                    break;
                default:
                    encoded[index] = (char) (charAtIndex ^ 68);
            }
        }
        return new String(encoded).intern();
    }

    /**
     * Built once during class initialisation; the constructor and methods read it by index for
     * config keys and log message parts, so each index must match its literal's position.
     */
    private static final String[] encodedStrings = new String[] {
            decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars(""))};
}
