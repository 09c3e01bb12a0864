/*
 * Brackets an intercepted method with the execution timer of the thread's current exit call.
 * onMethodBegin starts that timer and returns its value as the begin result, which comes back as
 * onResult in onMethodEnd. There it is cast to Long and passed to stopTimer. When no exit call or
 * no timer exists at begin, null is returned and onMethodEnd does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadExecutionTimer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;

public class PojoPauseClockInterceptor extends AbstractBciInterceptor
{
	@Override
	public Object onMethodBegin(Object object, String className, String methodName, Object[] args, int methodId)
	{
		ExitCallContext ecs = TransactionMonitorService.getTransactionMonitor().getCurrentExitCall();
		if (ecs != null)
		{
			// pause execution clock
			ThreadExecutionTimer execTimer = TransactionMonitorService.getTransactionMonitor().getExecutionTimer(ecs);
			if (execTimer != null)
			{
				// Whatever startTimer returns becomes onResult and is later cast to Long, so it
				// has to be a Long for onMethodEnd to succeed.
				return execTimer.startTimer();
			}
		}
		return null;
	}

	@Override
	public void onMethodEnd(Object onResult, Object object, String className, String methodName,
			Object[] args, Throwable throwable, Object returnValue, int methodId)
	{
		// Null means onMethodBegin found no exit call or timer, so there is nothing to stop.
		if (onResult != null)
		{
			// The exit call is looked up again instead of being carried from onMethodBegin, so the
			// timer stopped is the one for whichever exit call is current at method end.
			ExitCallContext ecs = TransactionMonitorService.getTransactionMonitor().getCurrentExitCall();
			if (ecs != null)
			{
				// resume execution clock
				ThreadExecutionTimer execTimer = TransactionMonitorService.getTransactionMonitor().getExecutionTimer(ecs);
				if (execTimer != null)
				{
					execTimer.stopTimer((Long) (onResult));
				}
			}
		}
	}

	@Override
	public int getInterceptorId()
	{
		return INTERCEPTOR_ID;
	}

	@Override
	public boolean shouldCallOnMethodEnd()
	{
		// Returning true asks for onMethodEnd on every call, which is what stops a timer started
		// in onMethodBegin.
		return true;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public String getDescription()
	{
		return DESCRIPTION;
	}

	private static final String DESCRIPTION;

	private static final String NAME;

	private static final int INTERCEPTOR_ID;

	/**
	 * Decodes the description and then the name with the same five-key cycle, and takes the id
	 * from the registry enum ordinal.
	 */
	static
	{
		char[] descriptionChars = "".toCharArray();
		// Each character is XORed with a key chosen by index mod 5, so index 7 uses the key for
		// remainder 2.
		for (int index = 0; index < descriptionChars.length; index++)
		{
			int key;
			switch (index % 5)
			{
				case 0:
					key = 68;
					break;
				case 1:
					key = 47;
					break;
				case 2:
					key = 2;
					break;
				case 3:
					key = 55;
					break;
				default:
					key = 62;
					break;
			}
			descriptionChars[index] = (char) (descriptionChars[index] ^ key);
		}
		DESCRIPTION = new String(descriptionChars).intern();

		char[] nameChars = "".toCharArray();
		for (int index = 0; index < nameChars.length; index++)
		{
			int key;
			switch (index % 5)
			{
				case 0:
					key = 68;
					break;
				case 1:
					key = 47;
					break;
				case 2:
					key = 2;
					break;
				case 3:
					key = 55;
					break;
				default:
					key = 62;
					break;
			}
			nameChars[index] = (char) (nameChars[index] ^ key);
		}
		NAME = new String(nameChars).intern();

		INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.PauseClockInterceptor.ordinal();
	}
}
