/*
 * Records outgoing HTTP calls made through HttpURLConnection as HTTP exit calls in transaction
 * snapshots. startExitCall builds an HttpExitCall from the connection's URL through createExitCall
 * and wraps it in an HttpTransactionConfig. That config comes back to addCallDetails as the
 * ExitCallContext, where the call's detail string is copied onto the snapshot exit call. Every
 * call is tracked and snapshots are always requested, while level-based and on-end capture are
 * switched off and captureState does nothing. Text constants and the logger name are built in the
 * static initializer by passing character arrays through decodeCharArray and decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.HttpURLConnection;

public class HttpResponseTimeInterceptor extends ExitCallInterceptor
{

	private static final int interceptorId;
	private final static String description;
	private final static String name;
	private static final Logger log;
	/**
	 * strings[1] and strings[0] supply the prefix and the separator of the debug message in
	 * addCallDetails.
	 */
	private static final String[] strings = new String[2];
	static {
		description = decodeString(decodeCharArray(""));
		name = decodeString(decodeCharArray(""));
		strings[0] = decodeString(decodeCharArray(""));
		strings[1] = decodeString(decodeCharArray(""));

		// Stored as the enum ordinal, so the id follows the position of this entry in
		// FastInterceptorClassRegistry.Id.
		interceptorId = FastInterceptorClassRegistry.Id.HTTPResponseTimeInterceptor.ordinal();

		log = Logger.getLogger(decodeString(decodeCharArray("")));
	}

    @Override
    protected boolean requiresSnapshot(){
        return true;
    }

    @Override
    protected boolean shouldCaptureSnapshot(){
        return true;
    }

    @Override
    protected boolean isCallTracked(final ExitCallContext context){
        return true;
    }


    /**
     * Precondition: obj must be an HttpURLConnection, or the cast throws ClassCastException.
     * startExitCall treats a null result as "record nothing".
     */
    protected HttpExitCall createExitCall(final Object obj, final String className, final String methodName, final Object[] parameters) {
		HttpURLConnection connection = (HttpURLConnection) obj;
		return HttpExitCallFactory.fromUrl(connection.getURL());
	}

	   @Override
	protected void addCallDetails(ExitCallContext exitCallContext, Object invokedObject, String invokedClassName, String method, Object[] parameters, Throwable thrown, Object retValue, SnapshotExitCall snapshotExitCall)
	{

		// The cast holds only for contexts created by this class's startExitCall; any other
		// ExitCallContext type throws ClassCastException.
		HttpExitCall httpEc = ((HttpTransactionConfig) exitCallContext).getDefinition();
		// The guard skips building the concatenated message when debug logging is off.
		if (log.isDebugEnabled())
		{
			log.debug(strings[1] + this.getClass().getSimpleName() + strings[0] + httpEc);
		}
		snapshotExitCall.setDetailString(httpEc.getDetailString());
	}

    @Override
    protected TransactionExitPointType getExitPointType(){
        return TransactionExitPointType.HTTP;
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
	protected ExitCallContext startExitCall(InterceptionContext interceptionContext, ExitCallInterceptor fpProcessor, Object invokedObject, String invokedClassName, String method, Object[] parameters, int count)
	{
		HttpExitCall httpEc = createExitCall(invokedObject, invokedClassName, method, parameters);
		// Without an exit call no context is returned, so nothing is recorded for this invocation.
		if (httpEc == null)
		{
			return null;
		}
		HttpTransactionConfig exitCallCfg = new HttpTransactionConfig(this, httpEc);
		return exitCallCfg;
	}

	@Override
    protected ExitCallHandler createExitCallHandler(final Object invokedObject, final String invokedClassName, final String method, final Object[] parameters, final Throwable thrown, final Object retValue, final TransactionContext tx, final ExitCallContext exitCallContext) {
        // All arguments are ignored; every call gets the handler held by ServiceLocator.
        return ServiceLocator.getExitCallHandler();
    }

	@Override
	public int getInterceptorId()
	{
		return interceptorId;
	}

	/**
	 * No per-invocation state is kept here; the exit call data comes from startExitCall instead.
	 */
	@Override
	protected void captureState(Object invokedObject, String invokedClassName, String method, Object[] parameters, Throwable thrown, Object retValue, TransactionContext2 context2, int count)
	{

	}

	@Override
	protected boolean shouldCaptureAtLevel(int capturedAtLevel)
	{
		return false;
	}

	@Override
	protected boolean shouldCaptureOnEnd(int level)
	{
		return false;
	}

	/**
	 * Only a single-character string has its character XORed with 18; longer strings pass through
	 * unchanged, and an empty string yields an empty array.
	 */
	private static char[] decodeCharArray(final String string) {
		final char[] chars = string.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 18;
		return chars;
	}

	/**
	 * XORs each character in place with a mask picked by index % 5: indices 0 to 4 use 69, 56, 20,
	 * 47 and 18, and the cycle then repeats, so index 7 uses 7 % 5 = 2, giving 20. Interning makes
	 * equal results share one instance.
	 */
	private static String decodeString(final char[] chars) {
		for (int i = 0, length = chars.length; i < length; ++i) {
			final int mask;
			switch (i % 5) {
				case 0:
					mask = 69;
					break;
				case 1:
					mask = 56;
					break;
				case 2:
					mask = 20;
					break;
				case 3:
					mask = 47;
					break;
				default:
					mask = 18;
					break;
			}
			chars[i] ^= mask;
		}
		return new String(chars).intern();
	}


}
