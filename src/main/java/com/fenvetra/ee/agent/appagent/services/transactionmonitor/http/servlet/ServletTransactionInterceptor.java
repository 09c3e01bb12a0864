/*
 * Intercepts servlet entry-point calls, treating args[0] as the request and args[1] as the
 * response, by overriding BaseTransactionInterceptor hooks. isExcludedCall skips requests that
 * carry a certain header, and buildRequestInfo wraps the request in an HttpRequestInfo taken from
 * the InterceptionContext. onRequestInfoResolved attaches that info to a thread context, creating
 * one when needed and marking the request root. onTransactionStarted records the call and adds the
 * URL, and optionally request data, to the snapshot candidate. endTransaction reports a call count
 * and elapsed time for a root thread context that has no transaction context, and sends rule
 * warnings counted per rule in ruleWarnCounts, which loadConfiguration clears.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernelLoader;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTContextRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.Settings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ReflectiveRequestAccessor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.DefaultValues;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.spi.EventContext;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class ServletTransactionInterceptor extends BaseTransactionInterceptor implements ConfigDataListener
{
	private static final Logger LOG3 = Logger.getLogger(decodeChars(encodeChars("")));

    /**
     * The id is the ordinal of an enum constant, so reordering that enum changes the value
     * returned by getInterceptorId.
     */
    private static final int servletInterceptorId = FastInterceptorClassRegistry.Id.ServletInterceptor.ordinal();

    
    private static final String NAME = decodeChars(encodeChars("")).intern();
    private static final String DESCRIPTION = decodeChars(encodeChars("")).intern();
    public static final String SERVLET_PREFIX = decodeChars(encodeChars("")).intern() ;
    
    /** Max number of warnings per servlet rule. */
    private static final int MAX_RULE_WARNINGS = 5;
    
    /** Keeps track of number of warnings issued for different servlet rules. */
    private final Cache<ServletMatchRule, Integer> ruleWarnCounts = new Cache<ServletMatchRule, Integer>();
    
    /**
     * When set, request handling goes on after the interceptor had to create
     * the thread context itself.
     */
    public static boolean strictMode = false;

    /**
     * Indexed by position: 4 is used both as the URL key for the snapshot candidate and in the
     * warning event's metadata, 6 names the exclusion header, 8 the excluded request class, and 9
     * the config listener key.
     */
    private static final String lookupStrings[] = {
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars(""))
    };
    
    /**
     * Registers this instance as a config data listener under lookupStrings[9], so configuration
     * changes reach this object from the moment it is constructed.
     */
    public ServletTransactionInterceptor()
    {
        // Register for config data changes
        JavaAgent.getInstance().getKernel().getConfigManager().registerConfigDataChangeListener(lookupStrings[9], this);
    }
    
	@Override
	public int getInterceptorId()
	{
		return servletInterceptorId;
	}

    /**
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor#buildRequestInfo(com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext, java.lang.Object, java.lang.String, java.lang.String, java.lang.Object[], int)
     */
    @Override
    protected TransactionContext3 buildRequestInfo(InterceptionContext dynPropMap, Object targetObject, String clsName, String methodName, Object[] args, int id)
    {
        //
        // Lack of target object indicates STATIC call which we don't support
        //
        if (null != targetObject)
        {
        	// Precondition: args must have at least one element, because the request is read from
        	// args[0] without a length check.
        	return createRequestData(dynPropMap, getServletRequest(args), targetObject, clsName);
        }

        return null;
    }
    
    /**
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor#onRequestInfoResolved(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3, com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext, java.lang.Object, java.lang.String, java.lang.String, java.lang.Object[])
     */
    @Override
	protected void onRequestInfoResolved(TransactionContext3 context,
			InterceptionContext map, Object targetObject, String clsName,
			String methodName, Object[] args) 
    {
    	// The cast relies on the context being the HttpRequestInfo built by buildRequestInfo.
    	HttpRequestInfo httpRequestInfo = (HttpRequestInfo) context;
    	Object servletRequest = getServletRequest(args);
    	// Needs at least two arguments, since the response is read from args[1].
    	Object servletResponse = getServletResponse(args);
    	
    	boolean isRootContext = false;
    	
    	ThreadContext threadContext = map.getThreadContext();
    	if(threadContext == null)
    	{
	    	// No thread context yet, so create one for this servlet request.
	        ThreadContext createdContext = TransactionMonitorService.getTransactionMonitor().createThreadContext(servletRequest, servletResponse, TransactionEntryPointType.SERVLET, BusinessTransactionType.SERVLET);
	        // createThreadContext may return null, in which case nothing is attached and
	        // isRootContext stays false.
	        if(createdContext != null)
	        {
	        	createdContext.setRequestInfo(httpRequestInfo);
	        	isRootContext = true;
	        }
    		// When strictMode is false the method stops here, and passes the context re-read from
    		// the map rather than the null local variable, so a newly created context is the one
    		// that gets the flags.
    		if (!strictMode) {
    			applyRequestFlags(isRootContext, httpRequestInfo, map.getThreadContext());
    			return;
    		}
    	}
    	
    	// An existing context with no request info is claimed by this servlet; the request and
    	// response are registered as tracked objects and the request is marked root.
    	if (threadContext.getRequestInfo() == null) {
    		// The servlet becomes the root of the context.
    		threadContext.setRequestInfo(httpRequestInfo);
    		threadContext.addTrackedObject(servletRequest);
    		threadContext.addTrackedObject(servletResponse);
    		
    		isRootContext = true;
    	}
    	
    	applyRequestFlags(isRootContext, httpRequestInfo, map.getThreadContext());
	}

    /**
     * Subclasses can override this and getServletResponse to read the request and response from
     * other argument positions.
     */
    protected Object getServletRequest(Object[] args){
        return args[0];
    }

    protected Object getServletResponse(Object[] args){
        return args[1];
    }

    @Override
    protected void onTransactionStarted(InterceptionContext dynPropMap, String methodName, TransactionContext3 context)
    {
        HttpRequestInfo httpRequestInfo = (HttpRequestInfo) context;
        Object rawRequestObj = httpRequestInfo.getRequest();

        // Nothing is recorded when no request was captured.
        if(rawRequestObj == null)
        {
            return;
        }

        // Skip requests of one excluded class
        if(rawRequestObj.getClass().getName().equals(lookupStrings[8]))
        {
            return;
        }

        // The recorded name is the call-type prefix followed by the call name, so subclasses that
        // override getCallTypePrefix change every recorded name.
        TransactionMonitorService.getTransactionMonitor().getCallRecorder().record(rawRequestObj.getClass().getName(), CallType.SERVLET, getCallTypePrefix() + httpRequestInfo.getCallName());

        // Register snapshot candidate
        Candidate candidate = TransactionMonitorService.getTransactionMonitor().getSnapshotService().getCurrentCandidate();
        candidate.addData(lookupStrings[4], httpRequestInfo.getUrl());
        // Add request data to the candidate when the setting is enabled
        if (TransactionMonitorService.getTransactionMonitor().getAgentProperties().isEnabled(lookupStrings[7]))
        {
            RequestDataCollector.collectRequestData(httpRequestInfo, candidate);
        }
    }

    @Override
    public TransactionEntryPointType getEntryPointType()
	{
		return TransactionEntryPointType.SERVLET;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public String getDescription()
	{
		return DESCRIPTION;
	}

    protected String getCallTypePrefix()
    {
        return SERVLET_PREFIX;
    }


    protected HttpRequestInfo createRequestData(InterceptionContext map, Object request, Object targedObject, String methodName)
    {
    	// The object comes from the InterceptionContext rather than from new, and its marshalled
    	// flag is reset every time, whatever the obtained object held before.
    	HttpRequestInfo httpRequestInfo = (HttpRequestInfo) map.obtain(HttpRequestInfo.class);
    	httpRequestInfo.setMarshalled(false);
    	
    	return httpRequestInfo.initialize(request, targedObject, methodName);
    }
    
	@Override
	protected boolean isExcludedCall(Object targetObject, String clxName, String methodName, Object[] methodArgs) {
		String headerText = null;
		// headerText stays null when there are no args or no request, and that counts as not
		// excluded.
		if (methodArgs != null) {
			Object request = getServletRequest(methodArgs);
			if (request != null) {
				headerText = ReflectiveRequestAccessor.getInstance().getHeader(request, lookupStrings[6]);
			}
		}
		// The call is excluded only when the header is present and non-empty.
		return StringUtils.isNotEmpty(headerText);
	}

    /**
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor#endTransaction(java.lang.Object, java.lang.Object, java.lang.String, java.lang.String, java.lang.Object[], java.lang.Throwable, java.lang.Object, int)
     */
    @Override
    public void endTransaction(Object target, Object thisObj, String clxName, String methodName, Object[] methodArgs, Throwable thrown, Object retVal, int id) {
    	InterceptionContext dynamicPropertyMap = TransactionMonitorService.getTransactionMonitor().getInterceptionContext();
    	TransactionContext2 transactionContext = dynamicPropertyMap.getTransactionContext();
    	ThreadContext threadContext = dynamicPropertyMap.getThreadContext();
    	// Metrics and rule warnings apply only when a root thread context ended with no
    	// transaction context, and they run before the base class handles the normal end of the
    	// transaction.
    	if (threadContext != null && transactionContext == null && threadContext.isRoot()) {
            updateMetrics(threadContext);
    		isStateStale(threadContext);
    	}
    	super.endTransaction(target, thisObj, clxName, methodName, methodArgs, thrown, retVal, id);
    }
    
	/**
	 * Reports the servlet match rule of the thread context as an agent event
	 * and a log warning, at most MAX_RULE_WARNINGS times per rule.
	 * @param threadContext
	 */
	private void isStateStale(ThreadContext threadContext) {
		
		ServletMatchRule servletMatchRule = threadContext.getServletMatchRule();
		if(servletMatchRule != null)
	    {
			// Do not spam log with same warning message.
			Integer cnt = ruleWarnCounts.get(servletMatchRule);
			int nWarns;
			if (cnt == null) {
				nWarns = 0;
				if (strictMode) {
					nWarns = cnt.intValue();
				}
			} else {
				nWarns = cnt.intValue();
			}
			// With MAX_RULE_WARNINGS of 5, the first five ends for a rule each send an event and
			// log a warning; the sixth finds a count of 5 and stays silent until loadConfiguration
			// clears the counts.
			if (nWarns < MAX_RULE_WARNINGS) {
				// The count is stored before the event is sent, so a send that fails still uses up
				// one of the five warnings.
				ruleWarnCounts.put(servletMatchRule, nWarns + 1);
	    	
				Map<String, Object> metaInfo = new HashMap<String, Object>();
	            metaInfo.put(lookupStrings[1], servletMatchRule.toString());
	            metaInfo.put(lookupStrings[4], threadContext.getRequestInfo().getUrl());
	            AgentEventData eventData = new AgentEventData(TimeUtil.currentTime(), NotificationSeverity.WARN, EventType.AGENT_EVENT, metaInfo, lookupStrings[3]);
	            eventData.setTriggeredEntity(new EntityDefinition(EntityType.RULE));
	            EventContext eventContext = AgentConfiguration.getEventContext();
	            AgentEventSender agentEventSender = new AgentEventSender(eventData, (AgentKernelSpi) TransactionMonitorService.getTransactionMonitor().getKernelSpi(), eventContext);
	            agentEventSender.send();
	            LOG3.warn(lookupStrings[5] + servletMatchRule.toString() + lookupStrings[2] + threadContext.getRequestInfo().getUrl());
			}
	    	
        }
	}

	/**
	 * The timestamps in the config request are ignored.
	 */
	public void applyTimestamps(ConfigRequest2 configRequest) {
		// noop
	}

	public void loadConfiguration(ConfigRequest2 configRequest) {
		// New configuration resets every rule's count, so each rule can warn up to five times
		// again.
		ruleWarnCounts.clear();
	}
	
	private void updateMetrics(ThreadContext threadContext) {
		// Finds or registers the business transaction named by lookupStrings[0]; the metrics are
		// skipped when that yields nothing.
		BusinessTransaction2 bt = findBusinessTransaction();
        if (bt != null)
        {
        	Settings metricData = bt.getMetrics();
        	if (metricData != null) {
        		// start is called on the settings before the aggregators are read.
        		metricData.start(DefaultValues.defaultValue());
        		MetricAggregator retVal = metricData.getCallCountAggregator();
        		MetricAggregator timerData  = metricData.getTimeAggregator();
        		if (retVal != null) {
        			// Each qualifying end of a request adds exactly one call.
        			retVal.report(1L);
        		}
        		if (timerData != null) {
        			// Elapsed time is the current time minus the thread context's start time, in
        			// TimeUtil's units.
        			timerData.report(TimeUtil.currentTime() - threadContext.getStartTime());
        		}
        	}
        }
	}
	
    // Try to find the businesstransaction from the context registry, registering it when missing
    private BusinessTransaction2 findBusinessTransaction()
    {
        BTContextRegistry contextRegistry = TransactionMonitorService.getTransactionMonitor().getContextRegistry();
        // The entry point type comes from the kernel rather than the SERVLET constant this class
        // returns.
        TransactionEntryPointType entryPointType = AgentKernelLoader.getKernel().getEntryPointType();
    	String name = lookupStrings[0];
        // Tries an exact lookup first, then the default lookup, and registers a new business
        // transaction only when both return null.
        BusinessTransaction2 bt = contextRegistry.lookup(name, entryPointType, null);
        if (bt == null)
        {
            bt = contextRegistry.lookupDefault(name, entryPointType, null, null);

            if (bt == null)
            {
                bt = contextRegistry.register(name, null, entryPointType,
                        AgentKernelLoader.getKernel().getApplication(),
                        TransactionMonitorService.getTransactionMonitor().getRegistrationInfo(),
                        TransactionMonitorService.getComponentId());
            }
        }
        return bt;
    }

	// Single-character literals get an extra XOR before decoding.
	private static char[] encodeChars(String str) {
	    char[] chars = str.toCharArray();
	    // A single character is XORed with 0x7d here and then with 0x5c at index 0 in decodeChars,
	    // so it ends up XORed with 0x21.
	    if (chars.length == 1) {
	        chars[0] = (char)(chars[0] ^ 0x7d);
	    }
	    return chars;
	}

	// Decodes a masked string constant.
	private static String decodeChars(char[] chars) {
		int key;
		for (int i = 0, len = chars.length; i < len; i++) {
			// The key cycles through five values by index mod 5; for example index 9 gives 9 % 5 =
			// 4 and so key 0x7d.
			key = (
				i % 5 == 0 ?
				0x5c : i % 5 == 1 ?
				0x34 : i % 5 == 2 ?
				0x7d : i % 5 == 3 ?
				0x07 :
				0x7d
			);
			// The input array is overwritten in place.
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
