/*
 * Holds the state of one transaction: its entry point and business transaction type, the rules and
 * values that matched it, request data, result, and flags such as excluded, finished and reported.
 * Each instance draws a sequence number from a shared counter when built. Purging goes through a
 * lazily created NullHandler shared by all contexts, and schedulePurge queues the context on a
 * lazily created, shared DelayedReportQueue with a timeout that falls back to the service default.
 * Record access is forwarded to the inherited delegate, and toString builds a summary from the
 * fields that are set plus the current interception label.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContextDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.javaspecific.SimpleTicker;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.Ticker;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Per-request transaction context: entry point, matched rules, request data,
 * result and scheduling of its purge.
 */
public class TransactionContext extends DelegatingContext implements ThreadContext {

    private static final Logger log = Logger.getLogger(xorToString(xorToChars("")));
	
    private boolean finished = false;

    private static final long MAX_AGE_MILLIS = 60000L;
    
    /**
     * purge warns only when clock.tick() returns a multiple of this, e.g. ticks 10, 20 and 30 log
     * and 11 to 19 do not.
     */
    private static final long LOG_SAMPLE_INTERVAL = 10L;
    
    /**
     * Shared by all instances; each constructor draws the next value from it.
     */
    private static final CounterState sequenceGenerator = new CounterState(1);
    
    private TransactionEntryPointType entryPointType;
    
    private BusinessTransactionType transactionType;
    
    /**
     * Parallel to matchValues: addMatchRule appends to both, so index i of matchValues is the
     * value that matched rule i.
     */
    private final List<IMatchPointRule> matchRules = new ArrayList<IMatchPointRule>(2);
    
    private final List<String> matchValues = new ArrayList<String>(2);

    private StackTraceElement[] stackTrace;
    
    private Map<String, String[]> requestParameters;
    
    private boolean excluded;
    
    private long startTime;

    private BaseTransactionInterceptor sessionSlot;

    private Object payload;

    private Object attachment;

    private HttpRequestInfo httpRequest;

    private String requestUri;

    private Object result;

    /**
     * Filled on the first getConfigProvider call; getCachedConfigProvider reads it without
     * filling, so it can be null.
     */
    private static Scheduler configProvider;

    /**
     * Created on the first schedulePurge through the synchronized initPurger and then shared by
     * every context.
     */
    private static DelayedReportQueue purger;

    private static NullHandler purgeHandler;

    /**
     * Used by purge to sample which purges are logged at warn level.
     */
    private static final Ticker clock = new SimpleTicker();
    
    private final int sequenceNumber;
    
    private boolean reported;
    
    private ServletMatchRule servletRule;

    /**
     * Message fragments for toString, setResult, purge and schedulePurge, picked by index.
     */
    private static final String[] decodedStrings = { xorToString(xorToChars("")),
            xorToString(xorToChars("")), xorToString(xorToChars("")),
            xorToString(xorToChars("")), xorToString(xorToChars("")),
            xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")), xorToString(xorToChars("")),
            xorToString(xorToChars("")), xorToString(xorToChars("")),
            xorToString(xorToChars("")), xorToString(xorToChars("")) };

    /**
     * One trail per context; record is synchronized so interceptors on different threads can
     * append.
     */
    private final InterceptorTrail interceptorTrail = new InterceptorTrail();
    /**
     * volatile so a value set on one thread is seen by threads calling isSnapshotRequired without
     * a lock.
     */
    private volatile boolean snapshotRequired;

    /**
     * Leaves the entry point and transaction type null; toString then omits the entry point part.
     */
    public TransactionContext() {
    	sequenceNumber = sequenceGenerator.incrementAndGet();
	}
    
    public TransactionContext(TransactionEntryPointType type, BusinessTransactionType transactionType) {
    	this.entryPointType = type;
    	this.transactionType = transactionType;

        this.excluded = false;
        this.sequenceNumber = sequenceGenerator.incrementAndGet();
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

	/**
	 * @return the transactionType
	 */
	public BusinessTransactionType getTransactionType() {
		return transactionType;
	}

    public void addMatchRule(IMatchPointRule matchRule, String matchValue) {
        matchRules.add(matchRule);
        matchValues.add(matchValue);
    }
    
    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(StackTraceElement[] stackTrace) {
        this.stackTrace = stackTrace;
    }

    public List<IMatchPointRule> getMatchRules() {
        return matchRules;
    }

    public List<String> getMatchValues() {
        return matchValues;
    }
    
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public BaseTransactionInterceptor getSessionSlot() {
        return sessionSlot;
    }

    public void setSessionSlot(BaseTransactionInterceptor sessionSlot) {
        this.sessionSlot = sessionSlot;
    }

    public boolean isExcluded() {
		return excluded;
	}

	public void setExcluded(boolean excluded) {
		this.excluded = excluded;
	}

	/**
	 * Checks matchValues rather than matchRules; both grow together through addMatchRule, so
	 * either gives the same answer.
	 */
	public boolean hasMatchRules() {
    	return !matchValues.isEmpty();
    }

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public HttpRequestInfo getHttpRequest() {
		return httpRequest;
	}

	public void setHttpRequest(HttpRequestInfo httpRequest) {
		this.httpRequest = httpRequest;
	}

	public Map<String, String[]> getRequestParameters() {
		return requestParameters;
	}

	public void setRequestParameters(Map<String, String[]> requestParameters) {
		this.requestParameters = requestParameters;
	}

	public String getRequestUri() {
		return requestUri;
	}

	public void setRequestUri(String requestURI) {
		this.requestUri = requestURI;
	}

	public Object getAttachment() {
		return attachment;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	public TransactionContextDelegate getDelegate() {
		return this.delegate;
	}

	/**
	 * Both record methods forward to the delegate inherited from DelegatingContext.
	 */
	@Override
	public void setRecords(List<ContextRecord> delegates) {
		this.delegate.setRecords(delegates);
	}

	@Override
	public List<ContextRecord> getRecords() {
		return this.delegate.getRecords();
	}

	/**
	 * Stores the result and, at debug level, logs it with this context's summary; a null result is
	 * stored but not logged.
	 */
	public void setResult(Object result) {
		this.result = result;
		if (log.isDebugEnabled()) {
			if (result != null) {
				log.debug(new StringBuilder().append(decodedStrings[14]).append(result.toString()).append(decodedStrings[13]).append(toString()).toString());
			}
		}
	}

	public Object getResult() {
		return this.result;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public boolean isReported() {
		return reported;
	}

	public void setReported(boolean reported) {
		this.reported = reported;
	}
	
	public void setServletRule(ServletMatchRule servletRule) {
		this.servletRule = servletRule;
	}

	public ServletMatchRule getServletRule() {
		return servletRule;
	}

	/**
	 * Same as the two-argument purge with no delayed report.
	 */
	public void purge(CurrentRequestContext.PurgeReason reason) {
        purge(reason, null);
    }

    /**
     * Hands this context to the shared purge handler first, creating the handler on first use, and
     * only then logs.
     */
    public void purge(CurrentRequestContext.PurgeReason reason, DelayedReport delayedReport) {
        // The unsynchronized check is repeated inside the synchronized initPurgeHandler, so
        // threads racing here still end up with one handler.
        if ((purgeHandler == null) ) {
            initPurgeHandler();
        }

        purgeHandler.handle(this, delayedReport, reason);

        // With debug on, every purge is logged at debug level and the sampled warning below is
        // skipped unless TransactionMonitor.flowFlag is set.
        if (log.isDebugEnabled()) {
            log.debug(describePurge(reason, this));
            if (!TransactionMonitor.flowFlag) {
                return;
            }
        }

        // only a sample of the purges is logged as a warning
        long logCounter = clock.tick();
        // With LOG_SAMPLE_INTERVAL 10, a tick of 20 logs and a tick of 21 does not.
        if ((logCounter % LOG_SAMPLE_INTERVAL) == 0) {
            log.warn(describePurge(reason, this));
        }
    }

    /**
     * Returns null for reasons other than ERROR and TIMEOUT, so the log calls then receive null.
     */
    private String describePurge(CurrentRequestContext.PurgeReason reason, TransactionContext context) {
        String msg = null;
        switch (reason) {
            case ERROR :
                msg = decodedStrings[10] + context.toString() + decodedStrings[7];
                break;
            case TIMEOUT :
            	msg = decodedStrings[8] + context.toString() + decodedStrings[9];
                break;
            default :
                break;
        }
        return msg;
    }

    public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	/**
	 * Appends each part only when set: the entry point, non-empty rules and values, the
	 * interception label, excluded only when true, and the URI, then closes with a brace.
	 */
	public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(decodedStrings[4]);
        result.append("");

        if (entryPointType != null)
            result.append(decodedStrings[6]).append(entryPointType);
        
        if (matchRules != null && matchRules.size() > 0)
            result.append(decodedStrings[1]).append(matchRules);
        
        if (matchValues != null && matchValues.size() > 0)
            result.append(decodedStrings[5]).append(matchValues);

        // The label comes from the service's current interception context rather than from this
        // object, so two calls can differ; getInterceptionContext must return non-null here.
        InterceptionContext ctx = TransactionMonitorService.getInstance().getInterceptionContext();
        if ( ctx.getLabel() != null)
        	result.append(decodedStrings[2]).append(ctx.getLabel()).append('\'');
        
        if (excluded) 
            result.append(decodedStrings[0]).append(excluded);
        
        if (requestUri != null)
        	result.append(decodedStrings[3]).append(requestUri).append('\'');
        
        result.append('}');
        return result.toString();
    }

    /**
     * Queues this context for a delayed purge. A null ctx is replaced by the service's current
     * interception context, and a timeoutSecs of 0 or less by the service default, so -1 becomes
     * getDefaultPurgeTimeout().
     */
    public void schedulePurge(long timeoutSecs, InterceptionContext ctx) {
        if ((purger == null) )
        {
            initPurger();
        }

        if (ctx == null) {
        	 ctx = TransactionMonitorService.getInstance().getInterceptionContext();
        }
        
        if (timeoutSecs <= 0) {
        	 timeoutSecs = TransactionMonitorService.getInstance().getDefaultPurgeTimeout();
        }
        
        purger.enqueue(this, ctx, timeoutSecs);

        if (log.isDebugEnabled()) {
            log.debug(decodedStrings[10] + toString() + decodedStrings[12] + Long.toString(timeoutSecs) + decodedStrings[11]);
        }
    }

    /**
     * Synchronized with a second null check so concurrent first calls create a single queue.
     */
    private static synchronized void initPurger() {
        if (purger == null) {
            purger = new DelayedReportQueue();
        }
    }

    private static synchronized void initPurgeHandler() {
        if (purgeHandler == null) {
            purgeHandler = new NullHandler();
        }
    }

    /**
     * Fetches the scheduler from AgentConfiguration on first use and keeps it for later calls.
     */
    private static Scheduler lazyConfigProvider() {
        if (configProvider == null) {
            configProvider = AgentConfiguration.getScheduler();
        }
        return configProvider;
    }

    static Scheduler getConfigProvider() {
        return lazyConfigProvider();
    }

    /**
     * Returns the cached scheduler without fetching it, so the result is null until
     * getConfigProvider has run once.
     */
    static Scheduler getCachedConfigProvider() {
        return configProvider;
    }
    
	/**
	 * A single-character input gets an extra XOR with 0x49 before xorToString; longer input passes
	 * through unchanged.
	 */
	private static char[] xorToChars(String src) {
		char ac[] = src.toCharArray();
		if (ac.length == 1)
			ac[0] = (char) (ac[0] ^ 0x49);
		return ac;
	}

	/**
	 * XORs each character in place with a key chosen by its index modulo 5, then interns the
	 * result; the array passed in is overwritten.
	 */
	private static String xorToString(char ac[]) {
		int i = ac.length;
		for (int j = 0; i > j; j++) {
			char ac1[];
			int k;
			char c2;
			int l;
			switch (j % 5) {
			case 0:
				l = 94;
				break;

			case 1:
				l = 81;
				break;

			case 2:
				l = 71;
				break;

			case 3:
				l = 57;
				break;

			default:
				l = 73;
				break;
			}
			ac1 = ac;
			k = j;
			c2 = ac[j];
			ac1[k] = (char) (c2 ^ l);
		}

		return (new String(ac)).intern();
	}

    public boolean isSnapshotRequired() {
        return this.snapshotRequired;
    }

    public void setSnapshotRequired(boolean snapshotRequired) {
        this.snapshotRequired = snapshotRequired;
    }

    public InterceptorTrail getInterceptorTrail() {
        return this.interceptorTrail;
    }

    /**
     * The interceptors that took part in starting the transaction, in order.
     */
    public static final class InterceptorTrail {
        /**
         * Only grows: record appends under the instance lock, and nothing here removes entries.
         */
        private final List<String> interceptors = new ArrayList<String>();

        public synchronized void record(String interceptor) {
            this.interceptors.add(interceptor);
        }
    }
}
