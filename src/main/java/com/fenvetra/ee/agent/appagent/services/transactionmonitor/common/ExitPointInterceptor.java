/*
 * Intercepts an instrumented call and, when the rule's conditions match and the rule yields a
 * correlation object, ties that call to a thread id known for its resolved name before handing
 * control to the base interceptor. intercept finds the rule config by ruleId, checks its
 * conditions, resolves the id object through CustomActivityHelper and asks the diagnostic sampler
 * for a thread id by access-point name. A String id becomes a registered correlation id, while any
 * other id is treated as a RegistrationRequest, tagged with the thread id and registered. Only
 * after such a registration does runOriginal run super.intercept and possibly set the low bit of
 * its Byte result; every other path returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RegistrationRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiagnosticSampler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Interceptor that links the intercepted call to the current transaction
 * before running the base interceptor.
 */
public class ExitPointInterceptor extends AbstractInterceptor
{
    /**
     * Assigned in the static block at the end and returned by getName and getDescription.
     */
    public static final String NAME;
    public static final String DESCRIPTION;

    private static final Logger logger;

    /**
     * Wraps the class logger so CustomActivityHelper calls can write through it.
     */
    private AgentLogger debugLogger = new AgentLogger(logger);

	/**
	 * Taken once per instance from the service singleton; it maps an access-point name to a thread
	 * id in getThreadId.
	 */
	private final DiagnosticSampler exitPoints = TransactionMonitorService.getInstance().getDiagnosticSampler();

	/**
	 * Volatile so a change made on one thread is seen by intercepting threads without locking;
	 * while true, intercept returns null at once.
	 */
	public static volatile boolean bypassed;

    @Override
    public int getInterceptorId()
    {
        return FastInterceptorClassRegistry.getExitPointInterceptorId();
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

	@Override
	public Object intercept(Object object, String cn, String mn, Object[] parameters, int ruleId)
	{
		// Calls on bootstrap threads are never handled.
		if(bypassed || CustomActivityHelper.isBootstrapThread())
			return null;

		// The debug check is read once, so each later log statement costs only a boolean test.
		boolean infoEnabled = logger.isDebugEnabled();
        // The config is used without a null check, so every ruleId that reaches this point needs a
        // registered config.
        ActivityMonitorConfig config = CustomActivityHelper.findRuleConfig(ruleId);

        // check conditions
        if (!CustomActivityHelper.matchesActivityConditions(config.getConditions(), object, cn, mn, parameters, null, null))
        {
            if (infoEnabled)
                logger.debug(decodedStrings[5]);
            return null;
        }

        // Resolve the object that identifies the correlation
        Object idObj = CustomActivityHelper.invokeAndRecord(config, object, cn, mn, parameters, null, null, debugLogger);

        if (infoEnabled)
        	logger.debug(decodedStrings[4] + idObj);

	    // A null id object means there is nothing to correlate; control drops to the final return
	    // null without ending the transaction.
	    if (null != idObj)
	    {
            String accessPoint = CustomActivityHelper.resolveCustomName(object, cn, mn, parameters, config.getNameConfig());
            if (infoEnabled)
                logger.debug(decodedStrings[3] + accessPoint);

            // A null tid skips both registration branches and leads to endTransactionAndLog below.
            Long tid = this.exitPoints.getThreadId(accessPoint);
            if (null != tid)
			{
                String key;
	            // The class name of the id object picks the branch: a match takes the String path,
	            // anything else goes to the cast below.
	            if (ReflectionHelper.getClassName(idObj).equals(decodedStrings[0]))
				{
                    String idStr = (String)idObj;

                    // When the check returns true, mode 0 returns null at once; any other mode
                    // falls out of both ifs to endTransactionAndLog.
                    if (CustomActivityHelper.checkStringMatch(idStr, debugLogger))
                    {
                        if (ActivityMonitorConfig.mode == 0)
                            return null;
                    }
                    else
                    {
                        key = CustomActivityHelper.buildCorrelationId(tid, idStr);
                        // The key is registered before runOriginal, so it is already in the
                        // service when the base interceptor runs.
                        TransactionMonitorService.getInstance().registerCorrelationId(key);
                        return runOriginal(object, cn, mn, parameters, ruleId, infoEnabled, config);
                    }
	            }
	            else
	            {
                    // Any id object that is not taken by the String branch is cast here; another
                    // type would throw ClassCastException out of intercept.
                    RegistrationRequest registrationRequest = (RegistrationRequest)idObj;
                    if (CustomActivityHelper.checkNullTransaction(registrationRequest, debugLogger))
                    {
                        if (ActivityMonitorConfig.mode == 0)
                            return null;
                    }
                    else
                    {
                        // The thread id is added to the request before registration, so the
                        // registered request already carries it.
                        CustomActivityHelper.addComponentId(tid, registrationRequest);
                        TransactionMonitorService.getInstance().registerRequest(registrationRequest);
                        return runOriginal(object, cn, mn, parameters, ruleId, infoEnabled, config);
                    }
	            }
	        }

            // Reached when no thread id is known for the name, or when a check above returned true
            // in a mode other than 0; the message built around the access point is logged as the
            // transaction is ended.
            CustomActivityHelper.endTransactionAndLog(decodedStrings[2] + accessPoint + decodedStrings[1], debugLogger);
        }

        return null;
    }

    /**
     * Runs only after a correlation key or request has been registered, and returns the base
     * interceptor's result, possibly with bit 0 set.
     */
    private Byte runOriginal(Object object, String cn, String mn, Object[] parameters, int ruleId, boolean infoEnabled, ActivityMonitorConfig config)
    {
        // shouldMark is worked out before super.intercept runs, so it reflects service state from
        // before the base interceptor's work.
        boolean shouldMark = ExitPointMarker.shouldMark(true, config, config.getSettings(), TransactionMonitorService.getInstance());
        Byte dcMask = (Byte) super.intercept(object, cn, mn, parameters, ruleId);

        if (infoEnabled)
        {
            TransactionContext2 transactionContext = TransactionMonitorService.getInstance().getCurrentTransaction();
            if (transactionContext != null && transactionContext.isActive())
            {
                logger.debug(decodedStrings[6] + transactionContext);
            }
        }
        // Worked values: a null result becomes 1, a result of 6 becomes 7, and a result of 5 stays
        // 5.
        if(shouldMark)
        {
            // set the lowest flag bit on the result
            dcMask  = toResult((byte)( (dcMask != null ? dcMask.byteValue() : (byte) 0) | 1));
        }

        return dcMask;
    }

    /**
     * Byte.valueOf hands back cached instances for every byte value, so boxing here allocates
     * nothing.
     */
    private static Byte toResult(byte value)
    {
        return Byte.valueOf(value);
    }

	@Override
	public void afterCall(Object object, Object returnValue, String cn, String mn, Object[] parameters,
	                      Throwable exception, Object arbitraryObject, int ruleId)
	{
		// Only adds debug logging of an active transaction; super.afterCall runs in every case.
		if (logger.isDebugEnabled())
		{
			TransactionContext2 transactionContext = TransactionMonitorService.getInstance().getCurrentTransaction();
			if (transactionContext != null && transactionContext.isActive())
			{
				logger.debug(decodedStrings[7] + transactionContext);
			}
		}
		super.afterCall(object, returnValue, cn, mn, parameters, exception, arbitraryObject, ruleId);
	}

    /**
     * @return <b>10000</b>
     */
    @Override
    public int getPriority()
    {
        return 10000;
    }

	/**
	 * static and constants
	 */
	private final static String[] decodedStrings = new String[8];
	/**
	 * Static initializers run in textual order, so the array above is allocated before these slots
	 * are filled, and the logger is assigned last.
	 */
	static
	{
		DESCRIPTION = decodeString(decodeChars(""));
		NAME = decodeString(decodeChars(""));

decodedStrings[0] = decodeString(decodeChars(""));
decodedStrings[1] = decodeString(decodeChars(""));
decodedStrings[2] = decodeString(decodeChars(""));
decodedStrings[3] = decodeString(decodeChars(""));
decodedStrings[4] = decodeString(decodeChars(""));
decodedStrings[5] = decodeString(decodeChars(""));
decodedStrings[6] = decodeString(decodeChars(""));
decodedStrings[7] = decodeString(decodeChars(""));

		logger = Logger.getLogger(decodeString(decodeChars("")));
	}

	/**
	 * A one-char input gets one extra XOR with 19 before decodeString; longer and empty inputs
	 * pass through unchanged.
	 */
	private static char[] decodeChars(String obfuscatedChars)
	{
		char[] decodedChars = obfuscatedChars.toCharArray();
		if(decodedChars.length == 1)
			decodedChars[0] = (char)(decodedChars[0] ^ 19);

		return decodedChars;
	}

	/**
	 * Each char is XORed in place with one of five values chosen by index % 5, then the result is
	 * interned so equal strings share one instance.
	 */
	private static String decodeString(char[] decodedChars)
	{
		for(int index=0, len = decodedChars.length; index < len; index++ )
			decodedChars[index] ^= (index % 5 == 0 ? 54 : index % 5 == 1 ? 112 : index % 5 == 2? 70 : index % 5 == 3 ? 32 : 19);
		return (new String(decodedChars)).intern();
	}

}
