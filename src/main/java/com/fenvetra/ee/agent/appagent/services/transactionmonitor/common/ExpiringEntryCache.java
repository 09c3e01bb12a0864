/*
 * Tracks keyed entries and exit call contexts together with the time each was added, and hands
 * those older than their timeouts to the TransactionManager from run, which this instance
 * schedules on itself when constructed. Callers add and remove items through addEntry/removeEntry
 * and addContext/removeContext. Each stored value carries a TimeUtil.currentTime stamp that run
 * compares against a single reading taken per pass. Both timeouts are seconds held in Counter
 * objects; they are set at construction and later changed in place by servicePropertyChanged once
 * the instance is registered as a listener. run itself removes nothing from either map, so what
 * happens to an expired item is up to the handler.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.agent.util.ConcurrentStringMap;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.javaspecific.KeyIterator;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * Cache of entries and exit call contexts that expire after configurable
 * timeouts. A scheduled task hands expired ones to the expiry handler.
 */
public class ExpiringEntryCache implements JavaSpecificHook, ServicePropertyListener, ErrorProcessor {

	private static final Logger log;

	public static final String entryTimeoutProperty;

	public static final String contextTimeoutProperty;

	private static final int CLEANUP_PERIOD_SECONDS = 5;

	private static final int CLEANUP_DELAY_SECONDS = 60;

	// 5 minutes
	public static final int DEFAULT_ENTRY_TIMEOUT = 300;

	/**
	 * Fallback, in seconds, passed to StringUtils.getInt when reading the context timeout
	 * property, matching the entry default.
	 */
	public static final int DEFAULT_CONTEXT_TIMEOUT = 300;

	/**
	 * Entries keyed by the string given to addEntry; each value keeps its add time, which run
	 * compares against entryTimeout.
	 */
	private final CacheMap<String, ExpiringEntry> entries;

	/**
	 * Contexts mapped to a ComponentId that is used here for its timestamp.
	 */
	private final CacheMap<ExitCallContext, ComponentId> contexts;

	private final TransactionManager expiryHandler;

	private final IConfigManager configManager;

	/**
	 * Seconds; run multiplies by 1000 before comparing with timestamp differences, so the default
	 * 300 means an entry expires once it is more than 300000 ms old.
	 */
	private Counter entryTimeout;

	private Counter contextTimeout;

	/**
	 * Reads both timeouts from configProperties, registers for their changes and schedules the
	 * cleanup task.
	 */
	public ExpiringEntryCache(TransactionManager expiryHandler, IConfigManager configManager, Scheduler scheduler,
			Map<String, String> configProperties) {
		this.entries = new ConcurrentStringMap<String, ExpiringEntry>(10000, decodedStrings[0], decodedStrings[1]);
		this.contexts = new CacheMap<ExitCallContext, ComponentId>();
		
		this.expiryHandler = expiryHandler;
		this.configManager = configManager;

		// Must follow the configManager assignment, because configure registers the listener
		// through it.
		configure(configProperties);

		scheduler.schedule(this, CLEANUP_DELAY_SECONDS, CLEANUP_PERIOD_SECONDS, AgentTimeUnit.SECONDS);
	}

    /**
     * Takes the timeouts directly instead of from a property map, then registers the listener and
     * schedules run with the same 60 and 5 second values as the other constructor.
     */
    public ExpiringEntryCache(TransactionManager expiryHandler, IConfigManager configManager, Scheduler scheduler,
			int entryTimeout, int contextTimeout) {
    	int flowMode = TransactionManager.flowMode;
    	this.entries = new ConcurrentStringMap<String, ExpiringEntry>(10000, decodedStrings[0], decodedStrings[1]);
        this.contexts = new CacheMap<ExitCallContext, ComponentId>();
        this.expiryHandler = expiryHandler;
        this.configManager = configManager;
        this.entryTimeout = new CounterState(entryTimeout);
        this.contextTimeout = new CounterState(contextTimeout);
        this.configManager.registerConfigPropertyChangeListener(decodedStrings[0], new String[]{entryTimeoutProperty, contextTimeoutProperty}, this);
        scheduler.schedule(this, 60L, 5L, AgentTimeUnit.SECONDS);
        if(flowMode != 0) {
        	AFastMethodInterceptor.fastFlag = !AFastMethodInterceptor.fastFlag;
        }
	}

	public int getEntryTimeout() {
		return entryTimeout.get();
	}

	public int getContextTimeout() {
		return contextTimeout.get();
	}

	/**
	 * Wraps each timeout in a fresh CounterState so later property changes can set it in place;
	 * for example, a missing entry property yields 300.
	 */
	private void configure(Map<String, String> configProperties) {
		this.entryTimeout = new CounterState(StringUtils.getInt(configProperties.get(entryTimeoutProperty), DEFAULT_ENTRY_TIMEOUT));
		this.contextTimeout = new CounterState(StringUtils.getInt(configProperties.get(contextTimeoutProperty), DEFAULT_CONTEXT_TIMEOUT));

		this.configManager.registerConfigPropertyChangeListener(decodedStrings[0],
				new String[] { entryTimeoutProperty, contextTimeoutProperty }, this);
	}

	public void onStop() {
	}

	/**
	 * Once both maps are cleared, no item added before this call can be reported by run.
	 */
	public void clearAll() {
		this.entries.clear();
		this.contexts.clear();
	}

	/**
	 * flagged decides later whether run calls expireFlaggedEntry or expireEntry for this key.
	 */
	void addEntry(String type, String key, boolean flagged, boolean offThread) {
		this.entries.put(key, new ExpiringEntry(this, type, flagged, offThread, TimeUtil.currentTime()));
	}

	/**
	 * Removing the key before its timeout passes keeps run from ever reporting it.
	 */
	void removeEntry(String key) {
		this.entries.remove(key);
	}

	/**
	 * The ComponentId is created here to carry the add time that run checks against
	 * contextTimeout.
	 */
	void addContext(ExitCallContext context) {
		this.contexts.put(context, new ComponentId(TimeUtil.currentTime()));
	}

	void removeContext(ExitCallContext context) {
		this.contexts.remove(context);
	}

	/**
	 * Scheduled cleanup of expired contexts and entries.
	 */
	public void run() {
		int flowMode = TransactionManager.flowMode;
		// check that the agent is enabled, if not then don't bother with the poll task
		// this means no entries will be removed etc..
		if (!this.configManager.getIConfigChannel().isInitializedAndAgentEnabled()) {
			return;
		}

		try {
			// one timestamp for all context and entry checks
			long gotTime = TimeUtil.currentTime();
			
			// Skipping an empty map avoids creating an iterator on every pass.
			if(contexts.size() > 0)
			{
				// first off we need to clear any old contexts
				KeyIterator iterator = contexts.keyIterator();
				
                do
                {
                	if(!iterator.hasNext())
                	{
                		break;
                	}
                    ExitCallContext e = (ExitCallContext)iterator.next();
                    // get can return null if the context was removed after the iterator reached
                    // it; such contexts are skipped.
                    ComponentId searchElement = contexts.get(e);
                    // With the default 300-second timeout the limit is 300000 ms: a context
                    // stamped at 1000 expires once gotTime exceeds 301000, and an age of exactly
                    // 300000 does not expire it.
                    if(searchElement != null && gotTime - searchElement.getTimestamp() > 1000 * contextTimeout.get())
                    {
                        // The context is not removed here, so unless the handler removes it, a
                        // later pass finds it again.
                        expiryHandler.expireContext(e);
                        log.warn((new StringBuilder()).append(decodedStrings[3]).append(e.getDescription()).toString());
                    }
                } while(flowMode == 0);
            }
			
            if(entries.size() > 0)
            {
            	KeyIterator iterator = entries.keyIterator();
                
                do
                {
                	if(!iterator.hasNext())
                	{
                		break;
                	}
                    
                	String key = (String)iterator.next();
                    ExpiringEntry entry = entries.get(key);
                    
                    // Skips entries that are gone or still young; with entryTimeout 300, an entry
                    // stamped at 5000 is skipped until gotTime passes 305000.
                    if(entry == null || gotTime - entry.timestamp <= 1000 * entryTimeout.get())
                    {
                        continue;
                    }
                    
                    if(entry.flagged)
                    {
                    	expiryHandler.expireFlaggedEntry(key, entry.value);
                        if(flowMode != 0) 
                        {
                        	expiryHandler.expireEntry(key, entry.value);
                        }
                    } else
                    {
                        expiryHandler.expireEntry(key, entry.value);
                    }
                    log.warn((new StringBuilder()).append(decodedStrings[2]).append(entry).toString());
                } while(flowMode == 0);
            }
		}
		catch (Throwable t) {
            log.error(decodedStrings[4], t);
		}
	}

	/**
	 * Non-negative values replace the matching counter in place, so the next run uses them;
	 * negative values leave the old timeout. A value of 0 makes any item older than 0 ms expire on
	 * the next pass.
	 */
	public void servicePropertyChanged(String source, String propertyName, String value) {
		log.info((new StringBuilder()).append(decodedStrings[6]).append(propertyName).append(decodedStrings[5]).append(value).toString());
        int timeout = StringUtils.getInt(value);
        
        if(timeout >= 0)
        {
            if(propertyName.equals(entryTimeoutProperty))
            {
                entryTimeout.set(timeout);
                if(TransactionManager.flowMode == 0)
                {
                    return;
                }
            }
            if(propertyName.equals(contextTimeoutProperty))
            {
                contextTimeout.set(timeout);
            }
        }
	}
	
	/**
	 * XORs each character in place with one of five keys chosen by its index modulo 5, then
	 * interns the resulting string; the array passed in is overwritten.
	 */
	private static String xorToString(char[] xorChars) {
		int i = xorChars.length;
		for (int j = 0; i > j; j++) {
			int xorCode;
			switch (j % 5) {
			case 0:
				xorCode = 82;
				break;

			case 1:
				xorCode = 105;
				break;

			case 2:
				xorCode = 115;
				break;

			case 3:
				xorCode = 100;
				break;

			default:
				xorCode = 20;
			}
			xorChars[j] = (char) (xorChars[j] ^ xorCode);
		}

		return (new String(xorChars)).intern();
	}

	/**
	 * A single-character input gets an extra XOR with 20 before xorToString; longer input passes
	 * through unchanged.
	 */
	private static char[] xorToChars(String encodedString) {
		char[] xorChars = encodedString.toCharArray();
		if (xorChars.length == 1) {
			xorChars[0] = (char) (xorChars[0] ^ 20);
		}
		return xorChars;
	}

	/**
	 * Message fragments and the registration scope name, picked by index; index 0 is also given to
	 * the entries map constructor.
	 */
	private static final String[] decodedStrings;
	
	static {
		contextTimeoutProperty = xorToString(xorToChars(""));
		entryTimeoutProperty = xorToString(xorToChars(""));
		decodedStrings = new String[] {
			xorToString(xorToChars("")),
			xorToString(xorToChars("")),
			xorToString(xorToChars("")),
			xorToString(xorToChars("")),
			xorToString(xorToChars("")),
			xorToString(xorToChars("")),
			xorToString(xorToChars(""))
		};
		// log is assigned last in this block, so nothing earlier in the static initialisation may
		// log.
		log = Logger.getLogger(xorToString(xorToChars("")));
	}
}
