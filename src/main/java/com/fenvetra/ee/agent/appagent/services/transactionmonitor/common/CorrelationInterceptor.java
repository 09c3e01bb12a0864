/*
 * Captures custom correlation data for a configured rule and records it against the current
 * transaction. onMethodBegin marks the interception context as correlating, stores the call token
 * and method, and delegates to the base interceptor. It then captures at entry unless the rule's
 * payload pointer names the gatherer type held in strings[0]; in that case capture waits until
 * onMethodEnd, where the return value, exception and response are available. captureCorrelation
 * evaluates the configured accessor through CustomActivityHelper and hands any non-null result,
 * with the transaction context, definition and invoked object, to the transaction monitor.
 * onMethodEnd also clears the snapshot mark, detaches the current thread and resets the call
 * state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CorrelationConfiguration;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * <p>Interceptor that captures custom correlation information
 * specified in the configuration.</p>
 */
public class CorrelationInterceptor extends BaseTransactionInterceptor2 {

	private static final Logger logger;
   private static final LoggerAdapter logWrapper;

	public static final String name;
	public static final String description;
	private static int interceptorId;
	/**
	 * Reads strings[1] and strings[2], which the static initializer fills before any instance can
	 * be created.
	 */
	private final RootNodeDescriptor callStack = new RootNodeDescriptor(strings[1], strings[2], RootNodeType.CUSTOM);

   /**
    * True only when the gatherer type equals strings[0]; a null gatherer type gives false because
    * equals with a null argument returns false. This decides whether capture happens at method
    * begin or at method end.
    */
   public static boolean hasPayloadGatherer(final CorrelationConfiguration correlationConfiguration) {
     String gathererType =  correlationConfiguration.getPayloadPointerConfig().getGathererType() ;
     if (strings[0].equals(gathererType))
       return true;
     else
       return false;
   }

   /**
    * Called from onMethodBegin with the base class's request object in the invokedObject slot and
    * the intercepted object in the returnedValue slot, with a null exception and response. Called
    * from onMethodEnd with the real return value, exception and response.
    */
   public static void captureCorrelation(final CorrelationConfiguration correlationConfiguration, final Object invokedObject, final Object returnedValue,
                                      final String callToken, final String argument, final Object[] parameters,
                                      Throwable exception, Object responseObj, int indx) {
     Object correlationInfo =
         CustomActivityHelper.invokeAndRecordByConfig(
             correlationConfiguration.getPayloadPointerConfig(),
             correlationConfiguration.getAccessType()!=null, /* invokeGatherer if access type defined */
           true,
             correlationConfiguration.getCorrelationPointValidatorConfig(),
             correlationConfiguration.getAccessType(),
             correlationConfiguration.getFieldName(),
             correlationConfiguration.getParamClasses(),
             correlationConfiguration.getAccessMethod(),
             correlationConfiguration.getHeaderKey(),
             returnedValue,
             callToken,
             argument,
             parameters,
             exception, responseObj, logWrapper
         );

     // A null result means nothing was captured, so no TransactionState is built and nothing is
     // recorded.
     if (null != correlationInfo) {
         TransactionMonitor transactionMonitor = TransactionMonitorService.getTransactionMonitor();

         InterceptionContext ctx = TransactionMonitorService.getTransactionMonitor().getInterceptionContext();
         TransactionContext2 txContext = ctx.getTransactionContext();

         // Attach the correlation info to the current transaction.
       TransactionState ctxState = new TransactionState();
       ctxState.setTransaction(txContext);
       ctxState.setDefinition(ctx.getDefinition());
       ctxState.setAttachment(invokedObject);
       // The invoked object travels as the state's attachment alongside the transaction context
       // and definition.
       transactionMonitor.recordCorrelation(correlationInfo, ctxState);
     }

   }

	@Override
	protected TransactionContext3 buildRequestInfo(final InterceptionContext txContext, final Object invokedObject, final String callToken, final String callMethod, final Object[] parameters, int indx) {
		return new InvocationBuilder().build(invokedObject, callToken, callMethod, parameters);
	}

	@Override
	public Object onMethodBegin(final Object invokedObject, final String callToken, final String callMethod, final Object[] parameters, int indx) {
		TransactionMonitor transactionMonitor = TransactionMonitorService.getTransactionMonitor();
		InterceptionContext ctx = transactionMonitor.getInterceptionContext();
    // The correlating flag, token and method are set before delegating, so the context already
    // carries them while super.onMethodBegin runs.
    ctx.setCorrelating(true);
    ctx.setCallToken(callToken);
    ctx.setCallMethod(callMethod);

		Object result = super.onMethodBegin(invokedObject, callToken, callMethod, parameters, indx);
		Object requestObj = result;
		TransactionContext2 txContext = ctx.getTransactionContext();
		// Capture needs both a request object from the base class and an active transaction;
		// otherwise the base result is returned untouched.
		if ((null != requestObj) && (txContext != null))
    {
      // Do not capture correlation info at beginning if there's a custom pointer gatherer
      CorrelationConfiguration correlationConfiguration = CustomActivityHelper.findRuleConfig(indx).getCorrelationConfiguration();

      if (! hasPayloadGatherer(correlationConfiguration))
      {
        captureCorrelation(correlationConfiguration, requestObj, invokedObject, callToken, callMethod, parameters, null, null, indx);
      }

  	}

		return result;
	}

	@Override
	public void onMethodEnd(final Object invokedObject, final Object returnedValue, final String callToken, final String argument, final Object[] parameters, Throwable exception, Object responseObj, int indx) {
		TransactionMonitor transactionMonitor = TransactionMonitorService.getTransactionMonitor();
		InterceptionContext ctx = transactionMonitor.getInterceptionContext();
		TransactionContext2 txContext = ctx.getTransactionContext();

		// All end-of-call work, including resetting the call state, happens only with a non-null
		// target and an active transaction; otherwise the context is left as onMethodBegin set it.
		if ((null != invokedObject) && (txContext != null)) {
			Candidate c = txContext.getSnapshotCandidate();
			if(null != c){
				// Removes the mark this interception left on the transaction's snapshot candidate,
				// if one exists.
				c.clearInterceptorMark();
			}

      CorrelationConfiguration correlationConfiguration = CustomActivityHelper.findRuleConfig(indx).getCorrelationConfiguration();
      // Gatherer rules were skipped at begin, so they capture here, where the return value and
      // exception exist.
      if (hasPayloadGatherer(correlationConfiguration)) {
        captureCorrelation(correlationConfiguration, invokedObject, returnedValue, callToken, argument, parameters, exception, responseObj, indx);
      }

			// Detach the current thread from the transaction context.
			if(txContext.getThread() == Thread.currentThread()){
				// The thread is cleared only when it is the current one, so a context owned by
				// another thread is left alone.
				txContext.setThread((Thread) null);
			}

			ctx.resetCallState();
		}
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	@Override
	public boolean shouldPassReturnValueToOnMethodEnd() {
		return true;
	}

	@Override
	public int getInterceptorId(){
		return interceptorId;
	}

	@Override
	public String getName(){
		return name;
	}

	@Override
	public String getDescription(){
		return description;
	}
	@Override
	protected RootNodeDescriptor getCallStackSettings() {
		return callStack;
	}

	private static char[] decodeChars(String str) {
		// Only a one-character input gets an extra XOR with 0x36 here; longer inputs pass through
		// unchanged to decodeString.
		char[] chars = str.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x36;
		}
		return chars;
	}

	private static String decodeString(char[] encodedChars) {
		// Works in place on the given array: each char is XORed with the key for its index modulo
		// 5, from the cycle 0x53, 0x51, 0x66, 0x10, 0x36.
		int length = encodedChars.length;
		char[] chars = encodedChars;

		for (int i = 0; length > i; i++) {
			final char aChar = chars[i];
			final int keyChar;
			switch (i % 5) {
			case 0:keyChar = 0x53;
				break;
			case 1:keyChar = 0x51;
				break;
			case 2:keyChar = 0x66;
				break;
			case 3:keyChar = 0x10;
				break;
			default:keyChar = 0x36;
			}
			chars[i] = (char) (aChar ^ keyChar);
		}
		return new String(chars).intern();
	}

	private final static String[] strings;

	static {

		// Builds the description, name, the three entries of strings and the logger name through
		// the same two-step decode. It then takes a fresh interceptor id, once per class load.
		String[] values = new String[3];

		description = decodeString(decodeChars(""));

		name = decodeString(decodeChars(""));

		values[0] = decodeString(decodeChars(""));

		values[1] = decodeString(decodeChars(""));

		values[2] = decodeString(decodeChars(""));

		strings = values;

		logger = Logger.getLogger(decodeString(decodeChars("")));
     logWrapper = new LoggerAdapter(logger);

		interceptorId = FastInterceptorClassRegistry.nextInterceptorId();

	}
}
