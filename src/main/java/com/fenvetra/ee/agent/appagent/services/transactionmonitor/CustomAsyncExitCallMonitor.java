/*
 * Exit-point interceptor for custom asynchronous exit calls, with the base class driving each call
 * through the hooks overridden here. createExitCall builds a CustomAsyncExitCall from the detail
 * string the shared ExitCallDetailProvider derives for the invocation. startSnapshot stores a
 * correlation header on that invocation, and recordSnapshotCall copies the detail string onto the
 * snapshot exit call. The provider, the logger and CustomAsyncExitCall.counter are static and so
 * shared by every instance. Each hook returns early when the invocation has no invoked object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

@Deprecated
public class CustomAsyncExitCallMonitor extends AbstractExitPointInterceptor {
    private final boolean debugEnabled;
    private static Logger logger;
	private static final String monitorName = decode("").intern();
	private final static String monitorDescription = decode("").intern();
	private static ExitCallDetailProvider detailProvider = new ExitCallDetailProvider();

    private static final String[] messages = {
         decode("").intern(),
         decode("").intern(),
    };

    public CustomAsyncExitCallMonitor() {
        super();
        // Debug level is read once per instance, so later changes to the logger's level are not
        // seen here; the static block has already assigned logger before any constructor can run.
        debugEnabled = logger.isDebugEnabled();
    }



	@Override
	public void onMethodBegin(MethodExecutionEnvironment env) {
		// While the component is disabled, an empty correlation header is still set because tc is
		// null; the base-class handling then runs only once the shared counter is non-zero.
		if (ComponentIdentity.getInstance().isDisabled()) {
			startSnapshot(env, null);
			if(CustomAsyncExitCall.counter == 0){
				return;
			}
			
		}
		super.onMethodBegin(env);
	}

	@Override
	protected ExitCall createExitCall(MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext transactionContext) {
        Object invokedObject = methodExecutionEnvironment.getInvokedObject();
		if (invokedObject == null) {
			return null;
		}
		final String managedExitCallIdentifier = detailProvider.getDetailString(methodExecutionEnvironment);
		return new CustomAsyncExitCall(managedExitCallIdentifier);
	}



	@Override
	protected void startSnapshot(MethodExecutionEnvironment mee, TransactionContext2 tc) {
		if (debugEnabled) {
            logger.debug(messages[1] + mee);
		}
        Object invokedObject = mee.getInvokedObject();
		if (invokedObject == null) {
			return;
		}
		
		// A null context, as passed from onMethodBegin, yields the empty header; otherwise the
		// header is built from the transaction's correlation id and flags for the CUSTOM_ASYNC
		// exit point type.
		final String correlationHeader =
				tc != null
				? CorrelationHeaderBuilder.createHeader(tc, getExitPointType(),
						tc.getTransactionInfo().getCorrelationId(), tc.getTransactionInfo().getCorrelationFlags())
						: CorrelationHeaderBuilder.emptyHeader();

		detailProvider.setCorrelationHeader(mee, correlationHeader);
	}

	protected boolean isEnabledForCall() {
		return true;
	}

	@Override
	protected void recordSnapshotCall(MethodExecutionEnvironment methodExecutionContext, SnapshotExitCall snapshotExitCall) {
        int count = CustomAsyncExitCall.counter;
		if (debugEnabled) {
            logger.debug(messages[0] + methodExecutionContext);
		}

        Object invokedObject = methodExecutionContext.getInvokedObject();
		if (invokedObject == null) {
			return;
		}
		
		snapshotExitCall.setDetailString(detailProvider.getDetailString(methodExecutionContext));
		
		
		// The shared counter grows only while AFastMethodInterceptor.flag is set; once it is
		// non-zero, onMethodBegin falls through to the base handling even while the component is
		// disabled.
		if(AFastMethodInterceptor.flag){
			CustomAsyncExitCall.counter = ++count;
		}
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.CUSTOM_ASYNC;
	}

	@Override
	protected boolean isSnapshotCapable() {
		return true;
	}

	@Override
	protected boolean shouldResolveExitCall() {
		return true;
	}

	@Override
	protected boolean isCollectingMetrics() {
		return true;
	}

	@Override
	public String getName() {
		return monitorName;
	}

	@Override
	public String getDescription() {
		return monitorDescription;
	}

    // XOR-decodes an embedded string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // Char at index i is XORed with key[i % 5], so index 6 uses key[1], which is 35.
            chars[index] ^= new int[]{68, 35, 87, 84, 105}[index % 5];
        }
        return new String(chars);
    }

    static {
        // Runs after monitorName has its value, since static initialisers execute in textual order
        // and this block comes last.
        logger = Logger.getLogger(monitorName);
    }


}
