/*
 * Captures a correlation value from an instrumented method and feeds it to transaction monitoring.
 * On each call, the delegate registered under the interceptor store id supplies the data gatherer
 * config and the correlation config. The gatherer type equal to messages[4] is captured in
 * onMethodEnd and the other types in onMethodBegin. The extracted object is read into a string,
 * which is stored on the correlation handler when keep-alive is configured and otherwise passed to
 * processCorrelation; the aggressive correlation flag makes both happen. Background threads are
 * skipped in both callbacks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CustomCorrelationInterceptor extends AbstractInterceptor {
	
	private static final int interceptorId = FastInterceptorClassRegistry.Id.CustomCorrelationIncomingInterceptor.ordinal();
	
	private static final String description = decode(toChars(""));
	private static final String name = decode(toChars(""));
	
	/**
	 * Non-null marker that onMethodBegin returns for the end-captured gatherer type instead of a
	 * Byte state.
	 */
	private static final Object lock = new Object();
	
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    
    private static final String[] messages = new String[] {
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
    };    
    
	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public Object onMethodBegin(final Object objectBeingInvoked, final String className, final String methodName,
			final Object[] params, final int interceptorGlobalStoreId) {
		if (ReflectiveValueAccessor.isBackgroundThread()) {
			return null;
		}
		
	    Byte customCorrelationLocationHelper = null;
		ConfiguredInterceptorDelegate delegate = InterceptorConfigRegistry.getDelegate(interceptorGlobalStoreId);
		MethodInvocationDataGathererConfig dataGathererConfig = delegate.getDataGathererConfig();
		
		// For the end-captured gatherer type nothing is extracted at entry.
		if (dataGathererConfig.getGathererType().equals(messages[4])) {
			return lock;
			
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug(messages[12] +
					MethodExecutionEnvironment.toString(objectBeingInvoked, className, methodName, params));
			logger.debug(messages[13] + dataGathererConfig);
		}
		if (dataGathererConfig != null) {
			String dataKey = 
				delegate.getCorrelationConfig().getDataKey();
			
			// Empty keys become null, so the extractor gets a single form for "no key".
			if (StringUtils.isEmpty(dataKey)) {
				dataKey = null;
			}
			
			// No state exists yet at entry, so null fills the slot where onMethodEnd passes s.
			Object dataCapturedAsParameterToMethod = MethodDataExtractor.extractValueOfType(objectBeingInvoked, className, methodName, params, null, dataGathererConfig, dataKey);
			if (logger.isDebugEnabled()) {
				logger.debug(messages[6] +dataCapturedAsParameterToMethod);
			}
			if (dataCapturedAsParameterToMethod != null) {
				try {
					String stringValue = ReflectiveValueAccessor.readValue(dataCapturedAsParameterToMethod, delegate.getCorrelationConfig());
					if (logger.isDebugEnabled()) {
						logger.debug(messages[2] + stringValue + "");
					}
					if (!StringUtils.isEmpty(stringValue)) {
						// Keep-alive stores the value on the handler. Without the aggressive flag
						// this returns null, so processCorrelation is not called and no state is
						// made.
						if (delegate.getCorrelationConfig().isKeepTransactionAlive()) {
							if (logger.isDebugEnabled()) {
								logger.debug(messages[11]);
							}
							
							getCorrelationHandler().setCorrelationValue(stringValue);
							if( !RuntimeFlags.aggressiveCorrelationEnabled ) {
								return customCorrelationLocationHelper;
							}
						}
						// Only a true result yields a state from createState((byte) 1); otherwise
						// the method returns null.
						if (TransactionMonitorService.getTransactionMonitor().processCorrelation(stringValue)) {
							customCorrelationLocationHelper = createState((byte) 1);
						}
								
								
						if (logger.isDebugEnabled()) {
							logger.debug(messages[3]);
						}
					}
				} catch (Throwable ex) {
					// Any Throwable from reading or processing is logged and swallowed, so the
					// instrumented method goes on unaffected.
					logger.warn(messages[10] +
							MethodExecutionEnvironment.toString(objectBeingInvoked, className, methodName, params), ex);
	
				}
			}
			
		}
		// This is null unless processCorrelation returned true, including when extraction or
		// reading yielded nothing.
		return customCorrelationLocationHelper;
	}

	@Override
	public void onMethodEnd(final Object objectBeingInvoked, final Object returnValueFromMethodBeingInvoked, final String className, final String methodName,
			final Object[] methodParams, final Throwable exceptionFromMethodBeingInvoked, final Object s,
			final int interceptorGlobalStoreId) {
		// The flag is read once, so the early return after super.onMethodEnd and the keep-alive
		// branch both use the same value.
		boolean aggressiveCorrelationEnabled = RuntimeFlags.aggressiveCorrelationEnabled;
		
		if (ReflectiveValueAccessor.isBackgroundThread()) {
			return;
		}
		
		if (objectBeingInvoked == null) {
			return;
		}
		// A Byte first argument goes to the superclass end handling. Only with the aggressive flag
		// does this method then also try end-side capture.
		if (objectBeingInvoked instanceof Byte) {
			super.onMethodEnd(objectBeingInvoked, returnValueFromMethodBeingInvoked, className, methodName, methodParams,
					exceptionFromMethodBeingInvoked, s, interceptorGlobalStoreId);
			if (!aggressiveCorrelationEnabled) {
				return;
			}
		}
		try {
			
			ConfiguredInterceptorDelegate delegate = InterceptorConfigRegistry.getDelegate(interceptorGlobalStoreId);
			MethodInvocationDataGathererConfig dataGathererConfig = delegate.getDataGathererConfig();
			
			// Only the end-captured gatherer type is handled here; the other types were dealt with
			// at entry.
			if (dataGathererConfig.getGathererType().equals(messages[4])) {
				if (logger.isDebugEnabled()) {
					logger.debug(messages[9] +
							MethodExecutionEnvironment.toString(returnValueFromMethodBeingInvoked, className, methodName, methodParams));
					logger.debug(messages[5] + dataGathererConfig);
				}
				
				String dataKey = 
					delegate.getCorrelationConfig().getDataKey();
				
				if (StringUtils.isEmpty(dataKey)) {
					dataKey = null;
				}
				
				// Unlike at entry, the state s is passed to the extractor.
				Object dataCapturedAsParameterToMethod = MethodDataExtractor.extractValueOfType(returnValueFromMethodBeingInvoked, className, methodName, methodParams, s, dataGathererConfig, dataKey);
				
				if (logger.isDebugEnabled()) {
					logger.debug(messages[6] +dataCapturedAsParameterToMethod);
					if (dataCapturedAsParameterToMethod != null) {
						logger.debug(dataCapturedAsParameterToMethod.getClass().getName());
					}
				}
				
				if (dataCapturedAsParameterToMethod != null) {
					String stringValue = ReflectiveValueAccessor.readValue(dataCapturedAsParameterToMethod,
							delegate.getCorrelationConfig());
					if (logger.isDebugEnabled()) {
						logger.debug(messages[2] + stringValue + "");
					}
					if (!StringUtils.isEmpty(stringValue)) {
						if (delegate.getCorrelationConfig().isKeepTransactionAlive()) {
							if (logger.isDebugEnabled()) {
								logger.debug(messages[0]);
							}
							getCorrelationHandler().setCorrelationValue(stringValue);
							
							// Call for current TC and thread context
					        InterceptionContext interceptionContext = 
					        	TransactionMonitorService.getTransactionMonitor().getInterceptionContext();
					        
					        // Both contexts must be present to submit. The transaction is then
					        // marked keep-alive, linked to the thread's active call node and
					        // submitted with an empty root; a missing thread context only logs.
					        ThreadContext threadContext = interceptionContext.getThreadContext();
					        CorrelatedTransactionContext newTransactionContext = interceptionContext.getTransactionContext();
					        if (newTransactionContext != null) {
					        	if (logger.isDebugEnabled()) {
					        		logger.debug(messages[8] + newTransactionContext.getIdentifier());
					        	}
					        	if (threadContext != null) {
						            newTransactionContext.setKeepAlive(true);
						            newTransactionContext.getSnapshotLink().attach(threadContext.getActiveNode());
						            
						            TransactionMonitorService.getTransactionMonitor().submitTransaction(newTransactionContext, RootNodeDescriptor.EMPTY_ROOT);
						            if (aggressiveCorrelationEnabled) {
						            	logger.debug(messages[7]);
						            }
					        	} else {
					        		logger.debug(messages[7]);
					        	}
					        }
							if( !aggressiveCorrelationEnabled ) {
								return;
							}
						}
						// The boolean result is ignored here, unlike at entry, where it decides
						// the returned state.
						TransactionMonitorService.getTransactionMonitor().processCorrelation(stringValue);
						if (logger.isDebugEnabled()) {
							logger.debug(messages[3]);
						}
					}
				}
			}
		} catch (Throwable ex) {
			// Failures are logged with the return value and call details and are not rethrown.
			logger.warn(messages[1] +
					MethodExecutionEnvironment.toString(returnValueFromMethodBeingInvoked, className, methodName, methodParams), ex);
		}
	}

	@Override
	public int getPriority() {
		return 10000;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	// Prepares a masked string constant for decoding
	private static char[] toChars(String value) {
		// Single-character values get one extra XOR with 0x14 before decode applies its cyclic
		// keys; longer values pass through unchanged.
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x14;
		}
		return chars;
	}

	// Restores a masked string constant
	private static String decode(char[] chars) {
		// Each char is XORed with a key picked by index modulo 5, so index 6 uses the case-1 key
		// 83. The result is interned.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 30;
					break;
				case 1:
					key = 83;
					break;
				case 2:
					key = 11;
					break;
				case 3:
					key = 61;
					break;
				default:
					key = 20;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
