/*
 * Tracks sends on a message channel as custom exit calls and writes a correlation header into the
 * outgoing message. startExitCall makes the only tracking decision, returning a
 * ChannelExitCallContext or null, which is why isCallTracked can return true unconditionally.
 * captureState runs at each level but not at call end. It builds the header from the transaction
 * context and sets it on the message's internal header map through reflection. addCallDetails
 * later reads the display name back from the same context. The static block fills strings and
 * signatureTypes, which both methods rely on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SpringIntegrationChannelExitInterceptor extends ExitCallInterceptor {
	
	private static final Logger logger = Logger.getLogger(decodeString(decodeCharArray("")));
	
	private static final String interceptorName = decodeString(decodeCharArray(""));
	private static final String interceptorDescription = decodeString(decodeCharArray(""));

	/**
	 * The ordinal of this interceptor's entry in the registry enum serves as its numeric id.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id.SpringIntegrationMessageChannelExitInterceptor.ordinal();
	
	/**
	 * Assigned once in the static block: two Object parameter types, matching the two-element
	 * argument array passed in captureState.
	 */
	private static final Class[] signatureTypes;

	/**
	 * Eight slots, each filled in the static block before any instance method can read them.
	 */
	private static final String[] strings = new String[8];
	
	@Override
	protected ExitCallContext startExitCall(InterceptionContext tContext,
			ExitCallInterceptor eInt, Object target, String className,
			String methodName, Object[] params, int line) {
						
		// perform additional checks on whether or not to track this exit call
		Class theClass = target.getClass();
		// A null result means no interface was found, and then the interface test below cannot
		// exclude the target.
		Class interfaceClz = ClassLookup.findClass(target, logger);	
		boolean isExcludedClass = theClass.getName().contains(strings[0]);		
		// only track interceptors implemented by the message channel interface
		boolean isInterfaceIntercept = 
				interfaceClz != null && !interfaceClz.isAssignableFrom(target.getClass());			
		// Returns null when the target's class name contains strings[0], or when a found interface
		// is not implemented by the target; otherwise it returns a new context bound to eInt.
		return !isExcludedClass && !isInterfaceIntercept ? new ChannelExitCallContext(eInt) : null;
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public String getName() {
		return interceptorName;
	}

	@Override
	public String getDescription() {
		return interceptorDescription;
	}

	@Override
	protected boolean requiresSnapshot() {
		return true;
	}

	@Override
	protected boolean isCallTracked(ExitCallContext exitCallCtx) {
		// the decision to track the exit call is made earlier
		return true;
	}

	@Override
	protected ExitCallHandler createExitCallHandler(Object target, String className, String methodName, Object[] params,
			Throwable thrown, Object rv, TransactionContext txnContext, ExitCallContext eCtx) {
		// Every tracked call shares the same CustomExitCall handler instance.
		return CustomExitCall.getInstance();
	}

	@Override
	protected boolean shouldCaptureAtLevel(int level) {		
		return true;
	}

	@Override
	protected boolean shouldCaptureOnEnd(int iLevel) {
		// State is captured only while the call starts, so the header is in the message before it
		// is sent.
		return false;
	}

	@Override
	protected void captureState(Object target, String className, String methodName, Object[] params,
								Throwable thrown, Object rv, TransactionContext2 txnContext, int level) {
		// build header
		String header = null;
		try {
			if (null != txnContext) {
				header = CorrelationHeaderBuilder.build(txnContext, txnContext.getCorrelationState());
				// With a transaction, the built header gets strings[1] appended. Without one, the
				// empty header is used and nothing is appended.
				header += strings[1];
			}
			else {
				header = CorrelationHeaderBuilder.emptyHeader();
			}
			// get internal message object
			Object msg = params[0];
			if (null != msg) {
				// Chain: a no-arg method strings[4] on params[0], then field strings[3] on its
				// result, then method strings[5] on that map. A null at any step silently skips
				// the write.
				Object headerObject = ReflectionHelper.invokeNoArgMethod(msg, strings[4]);
				if (null != headerObject) {
					// now attempt to set the header value on the internal header map
					Object headerMap = ReflectionHelper.getFieldValue(headerObject, strings[3]);
					if (null != headerMap) {
						// Calls strings[5] with signature (Object, Object), passing key strings[7]
						// and the header as value.
						ReflectionHelper.invokeMethodChecked(headerMap, strings[5], signatureTypes,
								new Object[]{strings[7], header});
					}
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug(strings[2] + header);
			}
		}
		catch (Throwable t) {						
			// if an error occurs log an error message 
			logger.error(strings[6] + header + "", t);								
		}		
	}

	@Override
	protected void addCallDetails(ExitCallContext eCtx, Object target, String className, String methodName,
			Object[] params, Throwable thrown, Object rv, SnapshotExitCall sCall) {
		// The cast relies on eCtx having come from startExitCall, which only ever creates
		// ChannelExitCallContext.
		ChannelExitCallContext cCall = (ChannelExitCallContext)eCtx;		
		// The same display name serves as both the detail string and the exit point name.
		sCall.setDetailString(cCall.getDisplayName());		
		sCall.setExitPointName(cCall.getDisplayName());
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.CUSTOM;
	}

	/**
	 * Only a one-char input is changed (XORed with 'D'); longer input is returned as is.
	 */
	private static char[] decodeCharArray(String xorix) {
		char[] data = xorix.toCharArray();
		if (data.length == 1) {
			data[0] ^= 'D';
		}
		return data;
	}

	private static String decodeString(char[] encryptedString) {
		for (int i = 0, l = encryptedString.length,
				x = 0; i < l; i++) {
			// Key per index mod 5: '[', 'p', 'c' and 6 for indices 0 to 3, and 'D' for index 4.
			// Each char is XORed in place and the result is interned.
			x = 'D';
			switch (i % 5) {
				case 0:
					x = '[';
					break;
				case 1:
					x = 'p';
					break;
				case 2:
					x = 'c';
					break;
				case 3:
					x = 6;
					break;
			}
			encryptedString[i] ^= x;
		}
		return new String(encryptedString).intern();
	}

	static {
		// Static initializers run in text order, so strings was allocated at its declaration
		// before this block fills it.
		strings[0] = decodeString(decodeCharArray(""));
		strings[1] = decodeString(decodeCharArray(""));
		strings[2] = decodeString(decodeCharArray(""));
		strings[3] = decodeString(decodeCharArray(""));
		strings[4] = decodeString(decodeCharArray(""));
		strings[5] = decodeString(decodeCharArray(""));
		strings[6] = decodeString(decodeCharArray(""));
		strings[7] = decodeString(decodeCharArray(""));
		                                         signatureTypes = new Class[] {
                                                            Object.class, Object.class
	                                                 	};
	}

}
