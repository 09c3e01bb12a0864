/*
 * An exit-call interceptor that writes a correlation header value onto an object taken from the
 * intercepted call. onMethodBegin and onMethodEnd do nothing on threads that
 * ReflectiveValueAccessor reports as background threads, and otherwise delegate to
 * ExitCallInterceptor. The exit-call hooks here return null or false, so this class creates no
 * exit call, handler or snapshot of its own. Instead, captureState looks up the InterceptorConfig
 * for the method index, extracts a target value with the configured gatherer and passes it to
 * processExitCall, which checks the target before applying the setter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CustomCorrelationInterceptor2 extends ExitCallInterceptor {
   private static final String interceptorName;
	private static final String interceptorDescription;
	private static final Logger logger;
	private static final String[] strings;
	private static final int interceptorId;

	@Override
	public Object onMethodBegin(final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final int transformationId) {
		// Background threads get null state here and are skipped again in onMethodEnd, so both
		// hooks agree on which threads are ignored.
		if (ReflectiveValueAccessor.isBackgroundThread()) {
			return null;
		}
		logger.debug(strings[11]);
		return super.onMethodBegin(invokedObject, className, methodName, paramValues, transformationId);
	}

	@Override
	public void onMethodEnd(final Object state, final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final Throwable thrown, final Object returnValue, final int transformationId) {
		if (ReflectiveValueAccessor.isBackgroundThread()) {
			return;
		}
		super.onMethodEnd(state, invokedObject, className, methodName, paramValues, thrown, returnValue, transformationId);
	}

	@Override
	protected ExitCallContext startExitCall(final InterceptionContext interceptionContext, final ExitCallInterceptor exitCallInterceptor, final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final int stackFrameIndex) {
		// Returning null means no exit-call context is opened here; correlation relies on an exit
		// call already held by the transaction context, which captureState checks.
		return null;
	}

	@Override
	protected boolean requiresSnapshot() {
		// No snapshot is requested, and isCallTracked below also returns false, so this
		// interceptor adds nothing to snapshot data.
		return false;
	}

	@Override
	protected boolean isCallTracked(final ExitCallContext exitCallContext) {
		return false;
	}

	@Override
	protected ExitCallHandler createExitCallHandler(final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final Throwable thrown, final Object returnValue, final TransactionContext transactionContext, final ExitCallContext exitCallContext) {
		return null;
	}

	@Override
	protected void captureState(final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final Throwable thrown, final Object returnValue, final TransactionContext2 transactionContext, final int methodIndex) {
		// Without an exit call there is nothing to correlate with, and
		// CorrelationHeaderBuilder.build in processExitCall reads that exit call whenever no
		// explicit header is passed.
		if (transactionContext == null || transactionContext.getExitCall() == null) {
			return;
		}
		// The method index selects the per-method config, and the result is dereferenced at once,
		// so every index that reaches here needs a registered config.
		final InterceptorConfig interceptorConfig = InterceptorConfigRegistry.getConfig(methodIndex);
		final MethodInvocationDataGathererConfig gathererConfig = interceptorConfig.getGathererConfig();
		// The debug output reads the gatherer's transformer, so it runs only when a gatherer is
		// configured.
		if (gathererConfig != null && CustomCorrelationInterceptor2.logger.isDebugEnabled()) {
			CustomCorrelationInterceptor2.logger.debug(strings[2] + gathererConfig.getGathererType() + strings[1] + gathererConfig.getPosition());
			CustomCorrelationInterceptor2.logger.debug(strings[2] + gathererConfig.getObjectDataTransformer().getTransformerType());
		}
		// With no gatherer there is no way to find the target object, so the call is left
		// untouched.
		if (gathererConfig == null) {
			return;
		}
		// extractValue receives the invoked object, the parameters and the return value together
		// with the gatherer config, and its result becomes the object that receives the header.
		final Object extractValue = MethodDataExtractor.extractValue(invokedObject, className, methodName, paramValues, returnValue, gathererConfig);
		if (CustomCorrelationInterceptor2.logger.isDebugEnabled()) {
			CustomCorrelationInterceptor2.logger.debug(strings[0] + extractValue);
		}
		// Passing a null header makes processExitCall build one from the transaction context's
		// exit call; the boolean result is not used here.
		this.processExitCall(transactionContext, interceptorConfig, extractValue, null);
	}

	@Override
	protected void addCallDetails(final ExitCallContext exitCallContext, final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final Throwable thrown, final Object returnValue, final SnapshotExitCall snapshotExitCall) {
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.CUSTOM;
	}

	@Override
	protected boolean shouldCaptureAtLevel(final int stackFrameIndex) {
		return true;
	}

	@Override
	protected boolean shouldCaptureOnEnd(final int stackFrameIndex) {
		return false;
	}

	@Override
	public int getInterceptorId() {
		return CustomCorrelationInterceptor2.interceptorId;
	}

	@Override
	public String getName() {
		return CustomCorrelationInterceptor2.interceptorName;
	}

	@Override
	public String getDescription() {
		return CustomCorrelationInterceptor2.interceptorDescription;
	}

	@Override
	public int getPriority() {
		return 6001;
	}

	public void onExitConfig(final Object o, final InterceptorConfig interceptorConfig) {
	}

	/**
	 * Returns true only when the setter is applied. It returns false for a null target, a
	 * class-name mismatch, a null result from the configured guard method, or any exception. A
	 * non-null headerValue is used instead of a built header.
	 */
	public boolean processExitCall(final TransactionContext2 transactionContext, final InterceptorConfig interceptorConfig, final Object target, final String headerValue) {
		if (target == null) {
			return false;
		}
		// An empty configured class name turns this check off; otherwise the target's runtime
		// class name must match exactly, so a subclass is rejected, e.g. configured "a.B" against
		// target class "a.C" returns false.
		if (StringUtils.isNotEmpty(interceptorConfig.getInjectionConfig().getClassName()) && !target.getClass().getName().equals(interceptorConfig.getInjectionConfig().getClassName())) {
			if (CustomCorrelationInterceptor2.logger.isDebugEnabled()) {
				CustomCorrelationInterceptor2.logger.debug(strings[5] + interceptorConfig.getInjectionConfig().getClassName() + strings[8] + target.getClass().getName());
			}
			return false;
		}
		// When a method name is configured it is invoked on the target first as a guard: a null
		// result or any exception stops the injection before the setter runs.
		if (StringUtils.isNotEmpty(interceptorConfig.getInjectionConfig().getMethodName())) {
			try {
				if (ReflectiveValueAccessor.invokeStringMethod(target, interceptorConfig.getInjectionConfig().getAccessorType(), interceptorConfig.getInjectionConfig().getArguments(), interceptorConfig.getInjectionConfig().getMethodName()) == null) {
					CustomCorrelationInterceptor2.logger.debug(strings[6]);
					return false;
				}
			} catch (Exception ex) {
				CustomCorrelationInterceptor2.logger.warn(strings[9], ex);
				return false;
			}
		}
		try {
			CustomCorrelationInterceptor2.logger.debug(strings[4]);
			// Throwable is caught below, so any failure in building the header or applying the
			// setter only logs a warning and returns false instead of reaching the intercepted
			// call.
			ReflectiveValueAccessor.applySetter(target, interceptorConfig.getInjectionConfig(), strings[10], (headerValue != null) ? headerValue : CorrelationHeaderBuilder.build(transactionContext, transactionContext.getExitCall()));
			if (CustomCorrelationInterceptor2.logger.isDebugEnabled()) {
				CustomCorrelationInterceptor2.logger.debug(strings[7] + target);
			}
			return true;
		} catch (Throwable t) {
			CustomCorrelationInterceptor2.logger.warn(strings[3], t);
			return false;
		}
	}

	// First pass of the literal decoding: single-character literals get an extra xor.
	private static char[] prepare(final String name) {
		final char[] charArray = name.toCharArray();
		if (charArray.length == 1) {
			charArray[0] ^= '\u001d';
		}
		return charArray;
	}

	// Second pass: xor each character with a five-character rolling key.
	private static String decode(final char[] array) {
		for (int i = 0; i < array.length; i++) {
			char c4;
			switch (i % 5) {
				case 0: {
					c4 = 'c';
					break;
				}
				case 1: {
					c4 = '.';
					break;
				}
				case 2: {
					c4 = '\\';
					break;
				}
				case 3: {
					c4 = 's';
					break;
				}
				default: {
					c4 = '\u001d';
					break;
				}
			}
			array[i] = (char)(array[i] ^ c4);
		}
		// The result is interned, so equal decoded strings share one instance.
		return new String(array).intern();
	}

	static {
		// The twelve slots are filled in full before the array is published to the final field;
		// the log calls above read these indices.
		final String[] strings_ext = new String[12];
		interceptorDescription = decode(prepare(""));
		interceptorName = decode(prepare(""));
		strings_ext[0] = decode(prepare(""));
		strings_ext[1] = decode(prepare(""));
		strings_ext[2] = decode(prepare(""));
		strings_ext[3] = decode(prepare(""));
		strings_ext[4] = decode(prepare(""));
		strings_ext[5] = decode(prepare(""));
		strings_ext[6] = decode(prepare(""));
		strings_ext[7] = decode(prepare(""));
		strings_ext[8] = decode(prepare(""));
		strings_ext[9] = decode(prepare(""));
		strings_ext[10] = decode(prepare(""));
		strings_ext[11] = decode(prepare(""));
		strings = strings_ext;
		logger = Logger.getLogger(decode(prepare("")));
		// The id is the ordinal of an enum constant, so it follows that enum's declaration order.
		interceptorId = FastInterceptorClassRegistry.Id.CustomCorrelationOutgoingInterceptor.ordinal();
	}
}
