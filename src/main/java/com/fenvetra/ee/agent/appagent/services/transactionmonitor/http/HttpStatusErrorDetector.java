/*
 * Decides whether an HTTP response status counts as an error, records an ErrorInfo for it, marks
 * the current transaction as failed, and, when logging applies, counts occurrences per status and
 * per resolved key. Instances share three kinds of state: volatile min and max bounds replaced by
 * either setter, an errorCache holding one HttpContext per status, and the suppression flag in
 * AgentContext. reportStatusError sets that flag before doing any work and only clearSuppression
 * resets it, so a caller must call clearSuppression between responses or every later status is
 * ignored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorCaptureService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ErrorKeyProvider;
import com.fenvetra.ee.agent.util.BatchCounter;
import com.fenvetra.ee.agent.util.ConcurrentStringMap;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class HttpStatusErrorDetector {
	private static final Logger logger;
	private static final String overflowKey;

	private static final int STATUS_OK = 200;
	/**
	 * A null bound leaves that side of the range open; volatile makes new bounds set by a setter
	 * visible to reporting threads.
	 */
	private volatile BatchCounter minStatus = null;
	private volatile BatchCounter maxStatus = null;
	private final CacheMap<HttpContext, HttpContext> errorCache;
	private final ErrorCaptureService errorCapture;
	private final AgentContext agentContext;
	public static boolean bypassEnabled;
	private static final String[] strings;

	static {
		String[] values = new String[7];
		overflowKey = decode(toChars(""));
		values[0] = decode(toChars(""));
		values[1] = decode(toChars(""));
		values[2] = decode(toChars(""));
		values[3] = decode(toChars(""));
		values[4] = decode(toChars(""));
		values[5] = decode(toChars(""));
		values[6] = decode(toChars(""));
		strings = values;
		logger = Logger.getLogger(decode(toChars("")));
	}

	public HttpStatusErrorDetector(ErrorCaptureService errorCapture, AgentContext agentContext) {
		boolean bypass = bypassEnabled;
		this.errorCapture = errorCapture;
		this.agentContext = agentContext;
		this.errorCache = new ConcurrentStringMap<>(500, strings[0], strings[1], agentContext);
		if(bypass) {
			AFastMethodInterceptor.controlFlag = !AFastMethodInterceptor.controlFlag;
		}

	}
	
	/**
	 * Replaces both bounds at once; this has the same effect as setStatusRange.
	 */
	public void setErrorCodeRange(BatchCounter minStatus, BatchCounter maxStatus) {
		this.minStatus = minStatus;
		this.maxStatus = maxStatus;
	}

	public void reportStatusError(int status, Object cookie, ErrorKeyProvider errorKeyProvider) {
      // Bounds are inclusive and 200 is always skipped. For example, with min 400 and max 599, 404
      // passes, 302 fails the minimum, and 600 fails the maximum.
      if(status != 200 && (this.minStatus == null || status >= this.minStatus.getValue()) && (this.maxStatus == null || status <= this.maxStatus.getValue())) {
         if(this.agentContext.getAgentState().isInitializedAndAgentEnabled()) {
            TransactionContext2 ctx = this.agentContext.getTransactionContext();
            if(ctx == null || !ctx.isSuppressed()) {
               if(!this.agentContext.getSuppressionState().isSuppressed()) {
                  // Suppression is set before matching, so an ignored status that returns early
                  // below still leaves it set.
                  this.agentContext.getSuppressionState().setSuppressed(true);
                  if(logger.isDebugEnabled()) {
                     logger.debug(strings[6] + status + "");
                  }

                  HttpErrorCode httpErrorCode = null;
                  boolean isError = false;
                  boolean isLog = false;
                  HttpErrorCode[] errorCodes = this.errorCapture.getHttpErrorCodes();
                  int count = errorCodes.length;

                  // The first configured code that matches wins. An ignored match ends the method
                  // with no error recorded and no sample counted.
                  for(int index = 0; index < count; ++index) {
                     HttpErrorCode errorCode = errorCodes[index];
                     if(errorCode.matchesStatus(status)) {
                        if(errorCode.isIgnored()) {
                           return;
                        }

                        isError = true;
                        httpErrorCode = errorCode;
                        isLog = errorCode.isLogged();
                        break;
                     }
                  }

                  // The built-in mapping for the status is used only when status detection is on
                  // and no configured code matched.
                  if(this.agentContext.isStatusDetectionEnabled() && httpErrorCode == null) {
                     httpErrorCode = HttpErrorCode.fromStatusCode(status);
                     if(httpErrorCode != null) {
                        isError = true;
                        isLog = httpErrorCode.isLogged();
                     }
                  }

                  // Sampling needs both the agent-wide log-error setting and the matched code's
                  // own logged flag.
                  if(this.agentContext.isLogErrorEnabled() && isLog) {
                     this.recordStatusSample(status, cookie, logger, errorKeyProvider);
                  }

                  ErrorInfo error;
                  // If createError returns null, nothing is recorded and the transaction is not
                  // flagged. A null transaction context still gets the error recorded.
                  if(httpErrorCode != null && (error = ErrorFactory.createError(httpErrorCode, String.valueOf(status))) != null) {
                     error.setHttpStatus(status);
                     error.setErrorFlag(isError);
                     this.errorCapture.recordError(error);
                     if(ctx != null) {
                        ctx.setErrorFlag(true);
                     }
                  }

               }
            }
         }
      }
   }

	public void clearSuppression() {
		this.agentContext.getSuppressionState().setSuppressed(false);
	}

	public void setStatusRange(BatchCounter minStatus, BatchCounter maxStatus) {
		this.minStatus = minStatus;
		this.maxStatus = maxStatus;
	}

	/**
	 * The key comes from ExitCallConfig when it has one, and the errorKeyProvider is consulted
	 * when it does not. A null key at the end means nothing is counted.
	 */
	private void recordStatusSample(int status, Object cookie, Logger logger, ErrorKeyProvider errorKeyProvider) {
		boolean bypass = bypassEnabled;
		String key = ExitCallConfig.getCurrentKey();
		resolve:
		if(key == null || logger.isDebugEnabled()) {
			if(key != null) {
				logger.debug(strings[2] + status + strings[5] + key);
				if(!bypass) {
					break resolve;
				}
			}

			key = errorKeyProvider.resolveKey(logger, cookie);
			if(logger.isDebugEnabled()) {
				logger.debug(strings[3] + status + strings[5] + (key != null?key:strings[4]));
			}
		}

		if(key != null) {
			// The lookup uses a probe HttpContext built from the status alone.
			HttpContext statusError = this.errorCache.get(new HttpContext(status));
			CacheMap errorInfo = statusError != null?statusError.getCache():null;
			if(errorInfo == null) {
				HttpContext counter = this.errorCapture.getHttpErrorInfo(status);
				// putIfAbsent decides which HttpContext is kept for a status when two threads
				// race; when an entry is already present, its cache is used.
				HttpContext oldContext = (HttpContext)this.errorCache.putIfAbsent(counter, counter);
				if(oldContext != null) {
					errorInfo = oldContext.getCache();
					if(bypass) {
						errorInfo = counter.getCache();
					}
				} else {
					errorInfo = counter.getCache();
				}
			}

			Counter counter1 = (Counter)errorInfo.get(key);
			if(counter1 == null) {
				// Once a status's map holds getRecordLimit() keys, new keys are counted under
				// overflowKey. For example, with a limit of 3 and keys a, b and c present, key d
				// adds to the overflow counter instead.
				if(errorInfo.size() >= this.errorCapture.getRecordLimit()) {
					key = overflowKey;
					counter1 = (Counter)errorInfo.get(key);
				}

				if(counter1 == null) {
					counter1 = new CounterState(0);
					// If another thread inserted a counter first, that counter is adopted so its
					// increments are not split across two counters.
					Counter oldCounter = (Counter)errorInfo.putIfAbsent(key, counter1);
					if(oldCounter != null) {
						counter1 = oldCounter;
					}
				}
			}

			((Counter)counter1).increment();
		}

	}

	/**
	 * Returns the live cache, not a copy.
	 */
	public CacheMap<HttpContext, HttpContext> getErrorCache() {
		return this.errorCache;
	}

	// Decodes the class's obfuscated string constants.
	private static char[] toChars(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x2c;
		}
		return chars;
	}

	/**
	 * XORs each character with a key chosen by index modulo 5; for example index 5 wraps back to
	 * key 24. The result is interned.
	 */
	private static String decode(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 24;
					break;
				case 1:
					key = 99;
					break;
				case 2:
					key = 31;
					break;
				case 3:
					key = 66;
					break;
				default:
					key = 44;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
