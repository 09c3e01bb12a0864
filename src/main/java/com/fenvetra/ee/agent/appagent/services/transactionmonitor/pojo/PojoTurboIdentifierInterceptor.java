/*
 * Identifies POJO business transactions for an instrumented method through the first
 * CommandFileProcessor among its interceptor bindings. isEntryPointMethod asks that handler
 * whether the method is an entry point. buildRequestInfo returns a shared skipped result when the
 * handler says to skip, and otherwise defers to the superclass. identifyTransaction takes the name
 * from the handler, either its fixed name or its name extractor applied to the invocation. It then
 * starts the matching POJO transaction from the registry and returns true, or registers a new one
 * and returns false. PojoFlowState.branchState cuts scans and name lookup short when it is
 * nonzero.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class PojoTurboIdentifierInterceptor extends AbstractInterceptor
{
	static final Logger LOG;

	/**
	 * One PendingMBeanRegistration instance is returned for every skipped call.
	 */
	private static final TransactionContext3 skippedResult;

	/**
	 * Index 0 is the description and index 9 the name; the rest are debug messages. Static
	 * initializers run in textual order, so this array is filled before the static block runs.
	 */
	private static final String[] TEXTS = { decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")) };

	static
	{
		LOG = Logger.getLogger(decodeString(toXorChars("")));
		skippedResult = new PendingMBeanRegistration();
	}

	@Override
	public int getInterceptorId()
	{
		return FastInterceptorClassRegistry.Id.TurboPOJOIdentifier.ordinal();
	}

	@Override
	protected boolean identifiesTransaction()
	{
		return true;
	}

	@Override
	protected TransactionContext3 buildRequestInfo(InterceptionContext context, Object objectInvokedOn,
			String className, String name, Object[] args, int methodId)
	{

		// Expects a CommandFileProcessor to be bound to methodId, since its shouldSkip is called
		// directly.
		CommandFileProcessor handler = findPojoHandler(methodId);
		final boolean skip = handler.shouldSkip();
		if (skip)
		{
			return skippedResult;
		}
		else
		{
			return super.buildRequestInfo(context, objectInvokedOn, className, name, args, methodId);
		}
	}


	@Override
	protected boolean isEntryPointMethod(int methodId)
	{
		// see if any declared entry point
		CommandFileProcessor handler = findPojoHandler(methodId);
		// False when no handler is bound.
		return (handler != null && handler.isEntryPoint());
	}

	/**
	 * Returns the first CommandFileProcessor in binding order; with a nonzero branchState only the
	 * first binding is checked, so a handler at index 1 is missed.
	 */
	private CommandFileProcessor findPojoHandler(int methodId)
	{
		int state = PojoFlowState.branchState;

		InterceptorBinding[] interceptors = TransactionMonitorService.getTransactionMonitor()
				.getInstrumentationManager().getMethodStore().getMethod(methodId).getInterceptors();
		for (int mii = 0; mii < interceptors.length; mii++)
		{
			InterceptorBinding aInterceptors = interceptors[mii];
			InterceptorHandler h = aInterceptors
					.getHandler();
			if (h instanceof CommandFileProcessor)
			{
				return (CommandFileProcessor) h;
			}
			if (state != 0)
			{
				break;
			}
		}
		return null;
	}


	@Override
	protected boolean identifyTransaction(TransactionContext3 atc, int methodId, boolean isEpd)
	{
		int state = PojoFlowState.branchState;

		boolean debug = LOG.isDebugEnabled();

		CommandFileProcessor pojoContext = findPojoHandler(methodId);

		if (debug)
		{
			LOG.debug(TEXTS[8] + pojoContext);
		}

		if (pojoContext != null)
		{
			TransactionMonitor tm = TransactionMonitorService.getTransactionMonitor();

			String transactionName = null;
			nameLookup:
			{
				// A non-empty fixed transaction name always wins over the extractor.
				if (StringUtils.isNotEmpty(pojoContext.getTransactionName()))
				{
					transactionName = pojoContext.getTransactionName();
				}
				else
				{
					if (pojoContext.getNameExtractor() != null)
					{
						// The extractor needs the execution environment that only an
						// InvocationBuilder supplies; other context types leave the name null.
						if (atc instanceof InvocationBuilder)
						{
							InvocationBuilder cmtc = (InvocationBuilder) atc;
							if (debug)
							{
								LOG.debug(TEXTS[5] + cmtc + "");
							}
							MethodExecutionEnvironment mee = cmtc.getExecutionEnvironment();
							// The extractor is given the invoked object, class name, method name,
							// parameter values and return value.
							transactionName = MethodDataExtractor.extractString(mee.getInvokedObject(),
									mee.getClassName(), mee.getMethodName(), mee.getParamValues(),
									mee.getReturnValue(), pojoContext.getNameExtractor());
							break nameLookup;
						}
						// For other context types: without debug, leave the lookup; with debug,
						// log TEXTS[6], then leave when state is zero, or else fall through to the
						// stack-trace log.
						if (!debug)
						{
							break nameLookup;
						}
						LOG.debug(TEXTS[6]);
						if (state == 0)
						{
							break nameLookup;
						}
					}
					// Reached with no extractor, or by fall-through; the Throwable only supplies a
					// stack trace for the debug log.
					if (debug)
					{
						LOG.debug(TEXTS[4], new Throwable());
					}
				}
			}

			if (debug)
			{
				LOG.debug(TEXTS[1] + transactionName + "");
			}

			// A null or empty name skips the registry entirely, and the method returns false.
			if (StringUtils.isNotEmpty(transactionName))
			{
				// look for existing bt by this name
				BusinessTransactionRegistry btr = tm.getTransactionRegistry();
				// Lookup is by name and the POJO entry point type, with null as the third
				// argument.
				BusinessTransaction2 matchedBT = btr.find(transactionName, TransactionEntryPointType.POJO, null);

				if (matchedBT != null)
				{
					if (debug)
					{
						LOG.debug(TEXTS[3] + matchedBT);
					}
					// The match is counted before the transaction is started, and only this path
					// returns true.
					tm.onTransactionMatched();
					tm.startTransaction(matchedBT);
					return true;
				}

				if (debug)
				{
					LOG.debug(TEXTS[2] + transactionName);
				}

				// create new one
				btr.register(transactionName, null, TransactionEntryPointType.POJO,
						BusinessTransactionType.POJO, TransactionMonitorService.getTransactionMonitor().getDiscoveryConfig(),
						TransactionMonitorService.getDiscoverySource());
				// A newly registered transaction is not started here; with state zero the method
				// returns false at once.
				tm.onTransactionRegistered();
				if (state == 0)
				{
					return false;
				}
			}
			// Reached after registration when state is nonzero, or when no name was found; logs a
			// stack trace under debug before returning false.
			if (debug)
			{
				LOG.debug(TEXTS[7], new Throwable());
			}
		}

		return false;
	}

	@Override
	public String getName()
	{
		return TEXTS[9];
	}

	@Override
	public String getDescription()
	{
		return TEXTS[0];
	}

	/**
	 * Only a one-character input is changed, by XOR with a fixed key.
	 */
	private static char[] toXorChars(String in)
	{
		char[] cs = in.toCharArray();
		if (cs.length == 1)
		{
			cs[0] ^= 2;
		}
		return cs;
	}

	/**
	 * XORs each character in place with a key picked by index mod 5, then interns the resulting
	 * String.
	 */
	private static String decodeString(char[] cs)
	{
		for (int i = 0; i < cs.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 116;
					break;
				case 1:
					key = 126;
					break;
				case 2:
					key = 125;
					break;
				case 3:
					key = 53;
					break;
				default:
					key = 2;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
