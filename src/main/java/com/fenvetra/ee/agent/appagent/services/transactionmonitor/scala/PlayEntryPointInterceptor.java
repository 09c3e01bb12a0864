/*
 * Starts and ends a transaction around each top-level Play request through the
 * ServletTransactionInterceptor base. The intercepted method must receive exactly two arguments,
 * the second being the request payload. getPayloadFromArgs extracts that payload for request
 * building, exclusion checks and servlet-request lookup. onMethodBegin does nothing when the
 * ScalaSupport filter is disabled. buildRequestInfo fills the RequestPropertyMap held by the
 * interception context, and onTransactionStarted records the request name in the current
 * transaction's data collector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PayloadTypeReader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RequestPropertyMap;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;

/**
 * This interceptor monitors top-level Play Framework activity (entry-point) as transaction.
 *
 * @see ServletTransactionInterceptor
 *
 */
public class PlayEntryPointInterceptor extends ServletTransactionInterceptor {

    private static final Logger logger;

    private static final String name;
    private static final int interceptorId;
    private static final String description;

    /**
     * This filter decides at each call whether onMethodBegin hands control to the base class.
     */
    private final ScalaSupport requestFilter;
	private final TransactionMonitor transactionMonitor;

    private static final String[] STRINGS;

    static {
        String[] strings = new String[5];
        name = decode(toChars(""));
        description = decode(toChars(""));
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        STRINGS = strings;
        // The logger is created after the string table, from its own decoded name.
        logger = Logger.getLogger(decode(toChars("")));
        // The id is the registry enum ordinal, so it depends on that enum's constant order.
        interceptorId = FastInterceptorClassRegistry.Id.PlayEntryPointInterceptor.ordinal();
    }


	public PlayEntryPointInterceptor() {
		super();
		this.transactionMonitor = TransactionMonitorService.getTransactionMonitor();
        this.requestFilter = ScalaSupport.getInstance();
	}

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Object onMethodBegin(Object thisObject, String className, String methodName, Object[] parameterValues, int invocationCount){
    	logger.debug(STRINGS[1]);
        if (!requestFilter.isEnabled()) {
            logger.debug(STRINGS[0]);
            // Returning null before calling the base means no transaction is started for this
            // call.
            return null;
        }
        return super.onMethodBegin(thisObject, className, methodName, parameterValues, invocationCount);
    }

    @Override
    public void endTransaction(Object thisObject, Object state, String className, String methodName, Object[] parameterValues, Throwable thrownExceptionIfAny, Object returnValue, int invocationCount){
    	logger.debug(STRINGS[2]);
        // A null target returns before the base endTransaction runs, so nothing is ended for it.
        if (thisObject == null) {
            return;
        }
        super.endTransaction(thisObject, state, className, methodName, parameterValues, thrownExceptionIfAny, returnValue, invocationCount);
    }

    @Override
    protected TransactionContext3 buildRequestInfo(InterceptionContext runtimeContext,
                                                   Object thisObject, String className, String methodName,
                                                   Object[] parameterValues, int invocationCount) {
        Object servletRequest = getPayloadFromArgs(parameterValues);
        // A wrong argument count yields no payload, so no request info is built and null is
        // returned.
        if(servletRequest == null) {
            return null;
        }
        // The RequestPropertyMap is looked up in the interception context by class and initialised
        // with the payload, target and class name. The onRequestInfoResolved hook then sees it
        // fully filled.
        RequestPropertyMap requestInfo = (RequestPropertyMap) runtimeContext.getContextObject(RequestPropertyMap.class);
        requestInfo.init(servletRequest, thisObject, className);
        onRequestInfoResolved(requestInfo, runtimeContext, thisObject, className, methodName, parameterValues);
        return requestInfo;
    }

    @Override
    protected boolean isExcludedCall(Object thisObject, String className, String methodName, Object[] parameterValues) {
        Object payload = getPayloadFromArgs(parameterValues);
        String payloadType = PayloadTypeReader.readType(logger, payload);

        // The call is excluded when a payload type is found. For example, a non-empty type returns
        // true, while a null or empty type returns false and the call is monitored.
        return !StringUtils.isEmpty(payloadType);
    }

    private Object getPayloadFromArgs(Object[] parameterValues) {
        // Exactly two arguments are required. For example, a call with three arguments returns
        // null, and the debug log shows them through Arrays.toString.
        if (parameterValues == null || parameterValues.length != 2) {
        	if(logger.isDebugEnabled()) {
        		logger.debug(STRINGS[3] + Arrays.toString(parameterValues) + "");
        	}
            return null;
        }
        return parameterValues[1];
    }

    @Override
    protected void onTransactionStarted(InterceptionContext runtimeContext, String payloadType,
                                        TransactionContext3 requestInfo) {
    	int hooks = InterceptorBootstrap.hookCount;
        RequestPropertyMap akkaRequestInfo = (RequestPropertyMap)requestInfo;
        // This runs after the transaction has started, so getCurrentTransaction is expected to
        // return it. The request name is stored under STRINGS[4].
        transactionMonitor.getCurrentTransaction().getDataCollector().put(STRINGS[4], akkaRequestInfo.getRequestName());
        if (AFastMethodInterceptor.toggleState) {
            hooks++;
            InterceptorBootstrap.hookCount = hooks;
        }
    }

    @Override
    protected Object getServletRequest(Object[] parameterValues) {
        // The servlet request is the same second argument that buildRequestInfo and isExcludedCall
        // use.
        return getPayloadFromArgs(parameterValues);
    }

    // Prepares an obfuscated string constant for decoding.
    private static char[] toChars(String encoded) {
        // A one-character input gets an extra XOR with 5 before decode runs; longer inputs pass
        // through unchanged.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 5;
        }
        return chars;
    }

    // Decodes an obfuscated string constant.
    private static String decode(char[] chars) {
        // Each character is XORed with a key chosen by its index modulo 5. For example, index 5
        // cycles back to the case-0 key, 33.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
