package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CustomExitCallInterceptor;
import com.fenvetra.ee.agent.util.ThreadLocalValue;
import com.fenvetra.ee.util.string.StringHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts and ends custom exit calls for the transaction of the current thread.
 * Only one custom exit call per thread is tracked at a time.
 */
public class ExitCallTracker extends BaseExitInterceptor {

    private static final Logger logger;

    private final MethodExecutionEnvironment environment = 
        new MethodExecutionEnvironment(new Object(), 
                                       className,
                                       methodName,
                                       new Object[] { });


    private ThreadLocalValue<CustomExitCallInterceptor> activeCalls = new ThreadLocalValue<CustomExitCallInterceptor>();

    public final static String className;
    public final static String methodName;
    public final static String defaultMethod;

    private final static String mapKey;


    public ExitCallTracker() {
    }

    /**
     * @param name name of the custom exit call, must not be empty
     * @param cn   component name; a default is used when empty
     * @param a    flag passed on to the exit call
     * @return the result of the started exit call, or null
     */
    public String callWithKey(String name, String cn, boolean a) {
        if (StringHelper.isEmpty(name))
            throw new IllegalArgumentException(decodedStrings[2] + name + decodedStrings[1]);

        if (StringHelper.isEmpty(cn))
            cn = defaultMethod;

        Map<String,String> backtraceValues = new HashMap<String,String>(1);
        backtraceValues.put(mapKey, name);
        return doExitCall(backtraceValues, cn, a);
    }

    /**
     * @param btv  values describing the exit call, must not be empty
     * @param cn   component name
     * @param a    flag passed on to the exit call
     * @return the result of the started exit call, or null if there is an error
     */
    public String callWithMap(Map<String,String> btv, String cn, boolean a) {
        if (btv == null || btv.size() == 0)
            throw new IllegalArgumentException(decodedStrings[0] + btv + decodedStrings[1]);
        return doExitCall(btv, cn, a);
    }

    /**
     * Begin a custom exit call
     * @return the result of the started exit call, or null if there is a failure
     */
    private String doExitCall(Map<String,String> btv, String cn, boolean a) {

        if (isDisabled())
            return null;

        TransactionContext2 tc2 = getTransaction();

        //CASE1: handle tx = null
        if (tc2 == null) {
            return null;
        }

        //CASE2: handle nested custom exit calls
        CustomExitCallInterceptor existingCall = this.activeCalls.get();
        if (existingCall != null)
        {
            logger.info(decodedStrings[8] + existingCall + decodedStrings[7]);
            return null;
        }


        CustomExitCallInterceptor call = new CustomExitCallInterceptor(environment, btv, cn, a);
        this.activeCalls.set(call);
        try
        {
            return call.getDetailResult();
        }
        catch (Throwable t)
        {
            logger.error(decodedStrings[5] + tc2 + decodedStrings[3] + call + "", t);
            return null;
        }

    }

    public void endExitCall(boolean success, String correlationId)
    {
        if (isDisabled())
            return;

        TransactionContext2 tc2 = TransactionMonitorService.getInstance().getCurrentTransaction();
        if (tc2 == null)
            return;

        CustomExitCallInterceptor call = this.activeCalls.get();

        if (call == null)
        {
            logger.info(decodedStrings[4]);
            return;
        }

        try
        {
            call.configure(success, correlationId);
            this.activeCalls.remove();
        }
        catch (Throwable t)
        {
            logger.error(decodedStrings[5] + tc2 + decodedStrings[3]
                    + call + "", t);
        }
    }


    private TransactionContext2 getTransaction() {
        TransactionContext2 tc2 = TransactionMonitorService.getInstance().getCurrentTransaction();
        if (tc2 == null)
            logger.debug(decodedStrings[6]);
        return tc2;
    }

    /*==============================================================================*/

	/**
	 * static and constants
	 */
	private final static String[] decodedStrings = new String[9];
	static
	{
		className = decodeString(decodeChars(""));
		mapKey = decodeString(decodeChars(""));
		defaultMethod = decodeString(decodeChars(""));
		methodName = decodeString(decodeChars(""));

decodedStrings[0] = decodeString(decodeChars(""));
decodedStrings[1] = decodeString(decodeChars(""));
decodedStrings[2] = decodeString(decodeChars(""));
decodedStrings[3] = decodeString(decodeChars(""));
decodedStrings[4] = decodeString(decodeChars(""));
decodedStrings[5] = decodeString(decodeChars(""));
decodedStrings[6] = decodeString(decodeChars(""));
decodedStrings[7] = decodeString(decodeChars(""));
decodedStrings[8] = decodeString(decodeChars(""));

		logger = Logger.getLogger(decodeString(decodeChars("")));
	}

	private static char[] decodeChars(String obfuscatedChars)
	{
		char[] decodedChars = obfuscatedChars.toCharArray();
		if(decodedChars.length == 1)
			decodedChars[0] = (char)(decodedChars[0] ^ 92);

		return decodedChars;
	}

	private static String decodeString(char[] decodedChars)
	{
		for(int index=0, len = decodedChars.length; index < len; index++ )
			decodedChars[index] ^= (index % 5 == 0 ? 39 : index % 5 == 1 ? 95 : index % 5 == 2? 82 : index % 5 == 3 ? 39 : 92);
		return (new String(decodedChars)).intern();
	}

}
