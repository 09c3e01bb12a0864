/*
 * Wraps a ServiceLogger so that logging a throwable can also consult the transaction monitor's log
 * policy and mark the current thread as having reported an error. handleException sets a
 * per-thread reentrancy guard for its whole run and increments a shared counter. It then either
 * logs straight away, when the listener is off, config and sampling are both off, the logger is
 * skipped or there is no throwable, or it builds a key from the logger name and exception class,
 * asks the policy, and logs according to the result. The per-thread reported flag is read by
 * isErrorReported and stays set until a caller runs clearErrorReported.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.ServiceLogger;
import com.fenvetra.util.org.apache.log4j.Level;

public class ExceptionReporter {
	private ServiceLogger logger;
	private static String logPrefix = decodeXor(toXorChars(""));
	/**
	 * Incremented once per handleException call and read by getErrorCount.
	 */
	private static volatile long errorCount = 0;

	/**
	 * Per-thread flag set when a sampled error was not suppressed by the policy; initialValue
	 * returns FALSE, so get() on a fresh thread is never null.
	 */
	private static final ThreadLocal<Boolean> reportedFlag;
	/**
	 * TRUE only while the current thread is inside handleException, so isReentrant can tell when
	 * logging happens from within this handler.
	 */
	private static final ThreadLocal<Boolean> reentrancyGuard;

    static {
        reportedFlag = new ThreadLocal<Boolean>() {
            @Override
            protected Boolean initialValue() {
                return Boolean.FALSE;
            }
        };
        reentrancyGuard = new ThreadLocal<Boolean>() {
            @Override
            protected Boolean initialValue() {
                return Boolean.FALSE;
            }
        };
    }

    private ExceptionReporter() {}

    public ExceptionReporter(ServiceLogger logger) {
        this.logger = logger;
    }

    /**
     * Logs the event, possibly after a policy check keyed by logger name and exception type, and
     * may set the thread's reported flag.
     */
    public void handleException(Object eventObject, Throwable throwable, Level level) {
        try {
            // Set first so that any logging triggered by the calls below on this thread sees the
            // guard; the finally block resets it.
            reentrancyGuard.set(Boolean.TRUE);
            errorCount++;

            if (logger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append(messages[4] + !EventListener.isEnabled()).append("\n");
                sb.append(messages[8] + !isEnabledByConfig()).append("\n");
                sb.append(messages[3] + !isSamplingActive()).append("\n");
                sb.append(messages[6] + isSkippedLogger()).append("\n");
                sb.append(messages[9] + (throwable == null));
            }
            // Direct-log path, for example when the listener is enabled, config is off and
            // sampling is on, the logger is not skipped and the throwable is non-null, this is not
            // taken and the policy path runs instead.
            if (!EventListener.isEnabled() ||
                    (!isEnabledByConfig() && !isSamplingActive()) ||
                isSkippedLogger() || throwable == null) {
                logger.log(eventObject, throwable, level);
                // Returns only when ExecutionDispatcher.depth is 0; otherwise execution continues
                // into the policy path below.
                if (ExecutionDispatcher.depth == 0)
                    return;
            }

			ExecutionDispatcher.setActive(true);

            // Pairs the logger name with the exception's canonical class name, so policy decisions
            // are per logger and exception type; getCanonicalName returns null for anonymous and
            // local classes.
            final CacheKeyPair key = new CacheKeyPair(logger.getName(), throwable.getClass().getCanonicalName());
            short result = checkLogPolicy(key, LogPolicy.getDefaultPolicy(), level);

			// With config off the event is always logged; with config on, only if the policy
			// result allows logging.
			if (!isEnabledByConfig() ||
				(isEnabledByConfig() && EventListener.shouldLog(result))) {
				logger.log(eventObject, throwable, level);
			}
            if (logger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append(messages[2] + isSamplingActive());
                sb.append(messages[5] + !EventListener.isSuppressed(result));
                logger.debug(sb.toString());
            }
            // Marks the thread only when sampling is on and the policy result is not suppressed.
            if (isSamplingActive() && !EventListener.isSuppressed(result)) {
                reportedFlag.set(Boolean.TRUE);
            }
        } catch (Throwable e) {
            if (logger != null) {
                try {
                    logger.log(messages[7] + logPrefix + messages[1], e, Level.ERROR);
                    logger.log(eventObject, throwable, level);
                } catch (Throwable t) {
                    // ignored: nothing more can be logged here
                }
            }
        } finally {
            // Resetting in finally keeps the guard from staying TRUE on this thread after an
            // exception.
            if (reentrancyGuard != null) {
                reentrancyGuard.set(Boolean.FALSE);
            }
        }
        
    }

	/**
	 * Loggers whose name contains the configured marker take the direct-log path and skip the
	 * policy check.
	 */
	protected boolean isSkippedLogger() {
		return logger.getName().contains(messages[10]);
	}

    /**
     * Returns the current thread's guard; any failure gives false after an attempt to log it at
     * ERROR.
     */
    public boolean isReentrant() {
        boolean returnValue0 = false;
		try {
			try {
                returnValue0 = getGuardFlag();
            } catch (Throwable e) {
                if (logger != null) {
                    try {
                        logger.log(messages[0], e, Level.ERROR);
                    } catch (Throwable t) {
                        // ignored: nothing more can be logged here
                    }
                }
            }
		} catch (Throwable throwable) {
			// do nothing.
		}

        return returnValue0;
    }

	/**
	 * Puts FALSE back if the thread's value was set to null, so the caller never unboxes null.
	 */
	private static Boolean getGuardFlag() {
		if (reentrancyGuard.get() == null) {
			reentrancyGuard.set(Boolean.FALSE);
		}
		return reentrancyGuard.get();
	}

	/**
	 * Delegates to the default policy of the transaction monitor's policy manager, passing the
	 * key, policy and level through.
	 */
	protected short checkLogPolicy(CacheKeyPair key, int policy, Level level) {
		return TransactionMonitorService.getTransactionMonitor().getLogPolicyProvider().getPolicyManager().getDefaultPolicy().checkLogPolicy(key, policy, level);
	}

	protected boolean isEnabledByConfig() {
		return ServiceRegistry.getInstance().isEnabledByConfig();
	}

	protected boolean isSamplingActive() {
		return ServiceRegistry.getInstance().isSamplingEnabled();
	}

    /**
     * Any failure reading the flag is swallowed and reported as false.
     */
    public static boolean isErrorReported() {
        boolean returnValue = false;
        try {
            returnValue = reportedFlag.get().booleanValue();
        } catch (Throwable e) {
            // do nothing.
        }
        return returnValue;
    }

    public static void clearErrorReported() {
        try {
            reportedFlag.set(Boolean.FALSE);
        } catch (Throwable e1) {
            // do nothing.
        }
    }

    public static long getErrorCount() {
        return errorCount;
    }

	/**
	 * A one-character string has its char XORed with 0x79 before decodeXor runs; longer strings
	 * pass through unchanged.
	 */
	private static char[] toXorChars(String str) {
	    char[] cstr = str.toCharArray();
	    if (cstr.length == 1) {
	        cstr[0] = (char)(cstr[0] ^ 0x79);
	    }
        return cstr;
    }
	
	/**
	 * XORs each char in place with a key picked by its index mod 5, then returns the interned
	 * string.
	 */
	private static String decodeXor(char[] cstr) {
		int len = cstr.length;
		for (int i = 0; i < len; ++i) {
			cstr[i] = (char)(cstr[i] ^ ((i % 5 == 0) ? 24 : (i % 5 == 1) ? 5 : (i % 5 == 2) ? 122 : (i % 5 == 3) ? 32 : 121));
		}
		
		return new String(cstr).intern();
	}

    /**
     * Message texts used by index in handleException, isSkippedLogger and isReentrant, each
     * decoded once at class initialization.
     */
    private static final String[] messages = {
            decodeXor(toXorChars("")),
            decodeXor(toXorChars("")),
            decodeXor(toXorChars("")),
            decodeXor(toXorChars("")),
            decodeXor(toXorChars("")),
            decodeXor(toXorChars("")),
            decodeXor(toXorChars("")),
            decodeXor(toXorChars("")),
            decodeXor(toXorChars("")),
            decodeXor(toXorChars("")),
            decodeXor(toXorChars(""))
    };
}
