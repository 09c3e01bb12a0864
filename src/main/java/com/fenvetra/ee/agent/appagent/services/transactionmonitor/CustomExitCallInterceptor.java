/*
 * Intercepts a custom exit call from a monitored method and reports it as a CUSTOM exit point with
 * a snapshot. onMethodBegin2 does nothing unless transaction monitoring is enabled; otherwise the
 * superclass starts the call through startExitCall, which wraps the first method argument in a
 * CustomExitCallContext. Later, captureState names the call through the shared
 * CorrelationHeaderBuilder2 and passes the second argument to ExitPointResolver. Several hooks
 * return constants, so capture is always requested at begin and never at end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CustomExitCallInterceptor extends ExitCallInterceptor
{
    
	
	private static final String name;
	private static final String description;
    
    private static final Logger LOGGER;

    /**
     * Set once in the static block and returned by getInterceptorId.
     */
    private static final int interceptorId;

	static {
		{
			description = "".intern();
			LOGGER = Logger.getLogger(name = "".intern());
			
			// The id is the ordinal of the InfinispanExitInterceptor registry entry, so it stays
			// fixed for as long as that enum's order does not change.
			interceptorId = FastInterceptorClassRegistry.Id.InfinispanExitInterceptor.ordinal();
		}
	}
	
    /**
     * One namer per interceptor instance, shared by every captureState call on that instance.
     */
    private final CorrelationHeaderBuilder2 exitCallNamer = new CorrelationHeaderBuilder2();

	@Override
	public Object onMethodBegin2(Object invokedObj, String className, String methodName, Object[] methodArgs, int flags) {
		// When monitoring is disabled this returns null, so the superclass creates no exit-call
		// state for this invocation.
		if ( ! TransactionMonitorConfigListener2.isEnabled() ) { return null; }
		return super.onMethodBegin2(invokedObj, className, methodName, methodArgs, flags);
	}
	
	@Override
	protected ExitCallHandler createExitCallHandler(Object invokedObj,
			String className, String methodName, Object[] methodArgs, Throwable thrown, Object retval,
			TransactionContext transactionContext, ExitCallContext exitCallContext) {
		// A new handler is made for each call, so no handler state carries over between calls.
		return new CustomExitCallHandler();
	}

	@Override
	protected boolean shouldCaptureAtLevel(int interceptionLevel)
	{
		return true;
	}

	@Override
	protected boolean shouldCaptureOnEnd(int interceptionLevel)
	{
		// Capture happens only at begin; returning false here means the end of the call adds
		// nothing more.
		return false;
	}

	@Override
	protected void captureState(Object invokedObj, String className, String methodName,
			Object[] methodArgs, Throwable thrown, Object retval,
			TransactionContext2 transactionContext, int interceptionLevel)
	{
		// The name is taken from the current transaction context rather than from the method
		// arguments.
		final String exitCallName = exitCallNamer.resolve(transactionContext);
		// This requires at least two method arguments; with fewer, indexing throws
		// ArrayIndexOutOfBoundsException.
		final Object arg = methodArgs[1];
		ExitPointResolver.resolve(LOGGER,exitCallName, arg);
	}

	@Override
	protected void addCallDetails(ExitCallContext exitCallContext,
			Object invokedObj, String className, String methodName,
			Object[] methodArgs, Throwable thrown, Object retval,
			SnapshotExitCall exitCall)
	{
		// No additional call details are recorded for this exit call
	}

	@Override
	protected TransactionExitPointType getExitPointType()
	{
		return TransactionExitPointType.CUSTOM;
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin()
	{
		// Returning true asks for the parameters at begin; startExitCall reads methodArgs[0].
		return true;
	}

	@Override
	protected ExitCallContext startExitCall(
			InterceptionContext interceptionContext, ExitCallInterceptor exitInterceptor, 
			Object invokedObj, String className, String methodName, Object[] methodArgs, int flags)
	{
		// This requires at least one method argument; the first argument is kept in the context
		// together with this interceptor.
		return new CustomExitCallContext(this, methodArgs[0]);
	}

	@Override
	public int getInterceptorId()
	{
		return interceptorId;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	protected boolean requiresSnapshot()
	{
		return true;
	}

	@Override
	protected boolean shouldCaptureSnapshot()
	{
		return true;
	}
	
	@Override
	protected boolean isCallTracked(ExitCallContext exitCallContext)
	{
		return true;
	}
	
}
