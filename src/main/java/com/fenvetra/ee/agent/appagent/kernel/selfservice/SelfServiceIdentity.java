package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.resolver.NodeNameListener;
import com.fenvetra.ee.agent.resolver.NodeNameProvider;
import com.fenvetra.ee.agent.util.StackTraceCapture;
import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SelfServiceIdentity implements NodeNameProvider {
	
	/** Time after start after which a name is built even without a claimed count. */
	private static final long LEASE_WINDOW_MS = 5 * 60 * 1000;
	
	/** Default delay after start before resolving is first attempted. */
	private static final long DEFAULT_RETRY_MS = 2 * 60 * 1000;

	private final long retryDelayMs;
	
	private final static String configKey = xorDecode("".toCharArray()); //$NON-NLS-1$

	private static long deriveTimeout(long defaultTimeout) {
		return StringUtils.getLong(PropertyUtil.getProperty(configKey), defaultTimeout);
	}
	
	/** 
	 * The primary name desired for self-service. This will be resolved
	 * to an actual value by way of {@link #applyDefaults()}.
	 */
	private String primaryName;
	
	/** 
	 * The alternate name desired for self-service. This will be resolved
	 * to an actual value by way of {@link #applyDefaults()}.
	 */
	private String secondaryName;

	/** 
	 * The tertiary name desired for self-service. This will be resolved
	 * to an actual value by way of {@link #applyDefaults()}.
	 */
	private String tertiaryName;
	
	/** The primary name in use after defaults were applied. */
	private volatile String resolvedPrimary;
	
	/** The secondary name in use after defaults were applied. */
	private volatile String resolvedSecondary;
	
	/** The tertiary node name, either configured or resolved by this class. */
	private volatile String resolvedTertiary;
	
	private volatile String hostName;
	
	private volatile Logger logger;
	
	/** Whether the tertiary name has to be resolved by this class. */
	private volatile boolean fallback;
	
	private volatile boolean placeholderUsed;
	
	/** True once a name for use with self-service has been resolved. */
	private volatile boolean resolved;
	
    /** Time after which a name is built even without a claimed count. */
    private volatile long leaseExpiry;
    
    /** Time before which no resolution is attempted. */
    private volatile long nextAttemptTime;
	
	/** True if the waiting for a lease is over. */
	private volatile boolean leaseExpired;
	
	/** True means the monitor is started and is potentially doing work. */
	private volatile boolean active;

	private String mainClassName;
    
    private volatile NodeNameListener listener;
	
	/** Lowest count claimed by a waiter, Integer.MAX_VALUE while none was claimed. */
	private Counter counter = new CounterState(Integer.MAX_VALUE);

	/** Count claims registered per context. */
	private Cache<Object,CounterClaim> waiters = new Cache<Object,CounterClaim>();

	public static int debugMode = 0;

	static int controlFlag = 0;

	/** Field used to register interceptors. */
	private FastInterceptorBinder binder;
	
	public SelfServiceIdentity() {
		this.retryDelayMs = deriveTimeout(DEFAULT_RETRY_MS);
	}

	/**
	 * Accesses the primary name after defaults were applied.
	 * 
	 * @return The resolved primary name
	 */
	public String getResolvedPrimary() {
		return resolvedPrimary;
	}

	/**
	 * Accesses the secondary name after defaults were applied.
	 * 
	 * @return The resolved secondary name
	 */
	public String getResolvedSecondary() {
		return resolvedSecondary;
	}

	/**
	 * Accesses the name resolved for use with self-service.
	 * 
	 * @return The name resolved for use with self-service
	 */
	public String getResolvedTertiary() {
		return resolvedTertiary;
	}

	/**
	 * Sets the primary name used to configure self-service and
	 * to resolve the real node name. Only the first call has an effect.
	 * 
	 * @param primaryName Node name to try and use
	 */
	public synchronized void setPrimaryName(String primaryName) {
		if (this.primaryName == null) {
			this.primaryName = primaryName;
		}
	}

	/**
	 * Sets a secondary name used to configure self-service and
	 * to resolve the real node name. Only the first call has an effect.
	 * 
	 * @param secondaryName Second option node name to use
	 */
	public synchronized void setSecondaryName(String secondaryName) {
		if (this.secondaryName == null) {
			this.secondaryName = secondaryName;
		}
	}

	/**
	 * Sets a tertiary name used to configure self-service and
	 * to resolve the real node name. Only the first call has an effect.
	 * 
	 * @param tertiaryName Node name to try and use
	 */
	public synchronized void setTertiaryName(String tertiaryName) {
		if (this.tertiaryName == null) {
			this.tertiaryName = tertiaryName;
		}
	}
	
	/**
	 * Fills in the name to use for self-service.
	 */
	public void applyDefaults() {
		int mode = debugMode;

		// stash the configured values. if they are empty use the defaults.
		resolvedPrimary = primaryName;
		resolvedSecondary = secondaryName;
		resolvedTertiary = tertiaryName;

		if (StringUtils.isEmpty(resolvedPrimary) || resolvedPrimary.equals(lookupStrings[3]) || resolvedPrimary.equals(lookupStrings[2])) {
			resolvedPrimary = lookupStrings[1];
		}

		// an unset secondary name gets the default and is marked as a placeholder.
		if (StringUtils.isEmpty(resolvedSecondary) || resolvedSecondary.equals(lookupStrings[3]) || resolvedSecondary.equals(lookupStrings[2])) {
			resolvedSecondary = lookupStrings[0];
			placeholderUsed = true;
		}

		// without a tertiary name the node name is resolved later on.
		if (StringUtils.isEmpty(resolvedTertiary) || resolvedTertiary.equals(lookupStrings[3]) || resolvedTertiary.equals(lookupStrings[2])) {
			fallback = true;
		}

		if (mode != 0) {
			AFastMethodInterceptor.flowFlag = !AFastMethodInterceptor.flowFlag;
		}
	}

	/**
	 * @return True if the node name has to be resolved, otherwise false.
	 */
	public boolean isFallback() {
		return fallback;
	}

	/**
	 * @return True if the self-service name has been resolved, otherwise false.
	 */
	public boolean tryResolve() {
		if (!this.resolved && this.active) {
			synchronized (this) {
				long now = System.currentTimeMillis();
				
				if (mainClassName == null && !AgentKernel.getInstance().isMainClassLookupDisabled()) {
		        	mainClassName = findMainClassName();
				}
				
				// look up the host name once.
				if (hostName == null) {
					try {
						hostName = InetAddress.getLocalHost().getHostName();
						
						if (logger != null) {
							logger.info(lookupStrings[5] + hostName);
						}
					} catch (UnknownHostException ex) {
						if (logger != null) {
							logger.error(String.format(lookupStrings[7], ex), ex); 
						}
						
						hostName = lookupStrings[2];
					}
				}
	
				// don't try to resolve things before the retry delay has passed.
				if (!resolved && now >= nextAttemptTime) {
					if (now > leaseExpiry) {
						leaseExpired = true;
					}
					
					resolvedTertiary = buildNodeName();
					
					if (resolvedTertiary != null) {
						if (logger != null) {
							logger.info(lookupStrings[6] + resolvedTertiary);
						}
						
						resolved = true;
						
						if (listener != null) {
							// send off notice of the resolved name.
							listener.nodeNameResolved(resolvedTertiary);
						}
					}
				}
			}
			
			if (resolved) {
				// the interceptors are no longer needed.
				releaseBinder();
			}
		}
		
		return this.resolved;
	}

	/**
	 * Removes registration of the interceptors.
	 */
	private synchronized void releaseBinder() {
		if (binder != null) {
			binder.unregister();
		}
		
		binder = null;
	}

	/**
	 * Computes the actual name to use for self-service registration.
	 * 
	 * @return Null or a name built from the main class, host name and claimed count
	 */
	private String buildNodeName() {
		String tidy = null;
		
		int count = counter.get();
		
		if (leaseExpired || (hostName != null && count < Integer.MAX_VALUE)) {
			StringBuilder mainName = new StringBuilder();
			
			if (mainClassName != null) {
				mainName.append(toShortName(mainClassName));
				
				if (debugMode != 0) {
					mainName.append(resolveFromSources());
				}
			} else {
				mainName.append(resolveFromSources());
			}
			
			if (hostName != null) {
				if (mainName.length() > 0) {
					mainName.append(""); //$NON-NLS-1$
				}
				
				// keep only the first part of the host name.
				int suffixMarker = hostName.indexOf('.');
				
				if (suffixMarker > 0) {
					hostName = hostName.substring(0, suffixMarker);
				}
				
				mainName.append(hostName);
			}
			
			// append the count once one has been claimed.
			if (count < Integer.MAX_VALUE) {
				if (mainName.length() > 0) {
					mainName.append(""); //$NON-NLS-1$
				}
				
				mainName.append(Integer.toString(count));
			}

			tidy = mainName.toString();
		}
		
		return tidy;
	}

	/**
	 * Picks the main class name from the bottom frame of the main thread.
	 *
	 * @return The class name from the stack trace, or null
	 */
	private String findMainClassName() {
    	Thread theThread = AgentEntryPoint.getMainThread();
		String theName = null;
		
    	if (theThread != null) {
    		StackTraceElement[] stackElements = theThread.getStackTrace();
    		
    		if (stackElements.length >= 2) {
    			StackTraceElement mainFrame = stackElements[stackElements.length - 1];
    			
    			theName = mainFrame.getClassName();
    			
    			if (logger != null) {
    				logger.info(lookupStrings[8] + theName);
    			}
    		}
    	}
    	
    	return theName;
	}
    
	/**
	 * Provides a listener which is called back when the name is resolved.
	 * 
	 * @param listener The listener to report to
	 */
	public void setListener(NodeNameListener listener) {
    	this.listener = listener;
    }
    
    /**
     * Indicates that startup is done and starts resolving when {@link #isFallback()} is set.
     */
    public void start() {
    	logger = Logger.getLogger(lookupStrings[4]);
    	
    	if (fallback) {		
    		synchronized (this) {
    			active = true;
    			long startTime = System.currentTimeMillis();
    			
    			nextAttemptTime = startTime + retryDelayMs;
    			leaseExpiry = startTime + LEASE_WINDOW_MS;
    		}
    		
    		binder = new FastInterceptorBinder();
    		binder.register();
    	}
    }

    /**
     * Registers a count claim for a context.
     *
     * @param context The context the claim belongs to
     * @param counter The count to claim, ignored unless positive
     */
	void addWaiter(Object context, int counter) {
		if (counter > 0) {
	        waiters.put(context, new CounterClaim(counter));
		}
	}
	
	/**
	 * Lowers the shared counter to the count claimed for the given context.
	 *
	 * @param context The context whose claim is applied
	 */
	void awaitTurn(Object context) {
		int mode = debugMode;

		CounterClaim waiter = waiters.get(context);
		boolean passed = false;

		if (waiter != null) {
			if (logger != null && !waiter.logged) {
				logger.info(lookupStrings[9] + Integer.toString(waiter.count));
				waiter.logged = true;
			}
			
    		while (!passed) {
    			int nextCount = counter.get();
    			
    			// done once the counter is at or below our count.
    			if (waiter.count >= nextCount) {
    				passed = true;
    			} else {
    				// otherwise try to lower the counter to our count.
    				if (counter.compareAndSet(nextCount, waiter.count)) {
    					passed = true;
    				}
    			}
    			
    			if (mode != 0) {
    				passed = true;
    			}
    		}
		}
	}
    
	/**
	 * Squishes down the name to a single word, aside from detection of
	 * anything that matches a known app server.
	 *
	 * @param longName The long name to squish, e.g from the stack trace
	 * @return The short name form
	 */
	private String toShortName(String longName) {
		String shortName = longName;
    	
    	AppServerTypeBasedOnMainClass appServerType = AppServerTypeBasedOnMainClass.fromMainClass(longName);
    	
    	if (appServerType != null) {
    		shortName = appServerType.getName();
    		
    		if (debugMode == 0) {
    			return shortName;
    		}
    	}
    	
    	int scraps = shortName.lastIndexOf('.');
    	
    	if (scraps >= 0 && scraps < shortName.length() - 1) {
    		shortName = shortName.substring(scraps + 1);
    	}
    	
    	return shortName;
	}

	/**
	 * @return True if the secondary name was replaced by the default.
	 */
	public boolean isPlaceholderUsed() {
		return placeholderUsed;
	}

	/**
	 * Looks through the app server type sources for a name.
	 *
	 * @return The name of the detected app server, or an empty string
	 */
	private String resolveFromSources() {
		int mode = debugMode;

		String mainName = ""; //$NON-NLS-1$
		
		AppServerTypeSource[] theSources = AppServerTypeSource.SOURCES;
		
		if (theSources != null) {
			// take the name from the first source that detects an app server.
			for (AppServerTypeSource theSource : theSources) {
				AppServerTypeBasedOnMainClass appServer = theSource.detect();
				
				if (appServer != null) {
					mainName = appServer.getName();
					
					if (mode == 0) {
						break;
					}
				}

				if (mode != 0) {
					break;
				}
			}
		}
		
		return mainName;
	}

	private final static String[] lookupStrings = new String[] {
			xorDecode("".toCharArray()), //$NON-NLS-1$
			xorDecode("".toCharArray()), //$NON-NLS-1$
			xorDecode("".toCharArray()), //$NON-NLS-1$
			xorDecode("".toCharArray()), //$NON-NLS-1$
			xorDecode("".toCharArray()), //$NON-NLS-1$
			xorDecode("".toCharArray()), //$NON-NLS-1$
			xorDecode("".toCharArray()), //$NON-NLS-1$
			xorDecode("".toCharArray()), //$NON-NLS-1$
			xorDecode("".toCharArray()), //$NON-NLS-1$
			xorDecode("".toCharArray()) //$NON-NLS-1$
	};
	
	/** Decodes an XOR-masked string literal. */
	private static String xorDecode(char chars[]) {
		for (int xIdx = 0, xLimit = chars.length; xIdx < xLimit; xIdx = xIdx + 1) {
			int shiftValue = xIdx % 5;
			int xorWord;
			
			switch (shiftValue)
			{
			case 1:
				xorWord = 112;
				break;
			case 2:
				xorWord = 98;
				break;
			case 3:
				xorWord = 31;
				break;
			case 4:
				xorWord = 32;
				break;
			default:
				xorWord = 10;
			}
			
			chars[xIdx] = (char) (chars[xIdx] ^ xorWord);
		}
		
		return new String(chars).intern();
	}
}
