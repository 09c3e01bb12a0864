/*
 * Intercepts incoming web-service calls, turns each into a transaction context and then starts a
 * web-service transaction for it. buildRequestInfo runs first. It may call the
 * beforeWebServiceCall hook, has the subclass's factory from createHandler describe the call, and
 * lets the WebServiceRequestContext held by the interception context resolve that description.
 * onTransactionStarted later starts the transaction under the given identifier and builds the
 * metric name from the shared prefix.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * Base entry point for web service transactions.
 */
public abstract class AbstractWebServiceEntryPoint extends BaseTransactionInterceptor {


    /**
     * Prefix of the metric name built in onTransactionStarted; it is computed once, when the class
     * loads.
     */
    public static final String webServiceMetricPrefix = decodeString("");
    public static boolean enabled;

	@Override
	public TransactionEntryPointType getEntryPointType() {
		return TransactionEntryPointType.WEB_SERVICE;
	}
	

	@Override
	protected TransactionContext3 buildRequestInfo(InterceptionContext ctx, Object object,
			String className, String methodName, Object[] args, int id) {
		// The hook runs only while the transaction monitor reports loop-break mode; otherwise
		// resolution goes on directly.
		if (TransactionMonitorService.getTransactionMonitor().isLoopBreakMode()) {
			beforeWebServiceCall(ctx, object, className, methodName, args);
	    }
		
		// The context is looked up by class on the interception context, and the cast requires the
		// stored object to be a WebServiceRequestContext.
		WebServiceRequestContext requestContext = (WebServiceRequestContext) ctx.getContext(WebServiceRequestContext.class);
		IncomingWebServiceCall call = createHandler().create(object, className, methodName, args);
				
		return requestContext.resolve(call);
	}
	
	/**
	 * Optional hook run before the call is resolved; does nothing by default.
	 * @param ctx The inteception context.
	 * @param object The instance.
	 * @param className The class name.
	 * @param methodName The method name.
	 * @param args The arguments.
	 */
	protected void beforeWebServiceCall(InterceptionContext ctx, Object object,  String className, String methodName, Object[] args) {}

	@Override
	protected void onTransactionStarted(InterceptionContext ctx,
			String identifier, TransactionContext3 txContext) {
		// The metric name is the prefix followed directly by the identifier, with no separator
		// between them.
		TransactionMonitorService.getTransactionMonitor().getTransactionService().startTransaction(identifier, CallType.WEB_SERVICE, webServiceMetricPrefix + identifier);
		
	}

	/**
	 * Creates interceptor scheme for spec.
	 * @return interceptor scheme.
	 */
	protected abstract InterceptorFactory createHandler();
    /**
     * XORs each character with a key chosen by its index modulo 5 (111, 81, 43, 56, 106), so index
     * 7 uses key 43; the result is interned.
     */
    private static java.lang.String decodeString(final java.lang.String input) {
        char[] data = input.toCharArray();
        final int length = data.length;
        for (int i = 0; length > i; i++) {
            switch (i % 5) {
                case 0: data[i] = (char)(data[i] ^ 111); break;
                case 1: data[i] = (char)(data[i] ^ 81); break;
                case 2: data[i] = (char)(data[i] ^ 43); break;
                case 3: data[i] = (char)(data[i] ^ 56); break;
                default: data[i] = (char)(data[i] ^ 106); break;
            }
        }
        return
            new String(data).intern();
    }
}
