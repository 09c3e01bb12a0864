/*
 * Intercepts JMS calls as exit points for the transaction monitor. For each call it gets the
 * destination and message objects from the subclass hooks getDestinationObject and
 * getMessageObject. It records them on a JmsExitCallTracker borrowed from the interception
 * context, then copies the tracker's destination name, destination type and exit type into the
 * current ExitCallConfig and wraps that config in an AbstractExitCall. When caching is enabled,
 * onMethodBegin first writes a correlation header through startSnapshot, and recordSnapshotCall
 * later copies the config's detail string onto the snapshot. The casts assume the monitor's
 * current exit call context is the ExitCallConfig that createCallState supplies.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractJmsInterceptor extends AbstractExitPointInterceptor {
    /**
     * The logger category is computed at class load by xorDecrypt rather than written as a
     * literal.
     */
    private static final Logger LOG = Logger.getLogger(xorDecrypt(toXorChars("")));

    @Override
    public void onMethodBegin(MethodExecutionEnvironment methodEnvironment) {
        // With caching on, the header is written at method entry with a null transaction context,
        // so startSnapshot takes its default-header branch.
        if (TransactionMonitorService.getTransactionMonitor().cacheEnabled()) {
            startSnapshot(methodEnvironment, (TransactionContext2) null);
            // When guardFlag is zero, the base onMethodBegin is skipped entirely after the header
            // is written.
            if (DestinationBuilder.guardFlag == 0) {
                return;
            }
        }
        super.onMethodBegin(methodEnvironment);
    }

    @Override
    protected ExitCallContext createCallState(MethodExecutionEnvironment methodEnv) {
        // Each intercepted call gets its own ExitCallConfig bound to this interceptor;
        // createExitCall and recordSnapshotCall read it back through getExitCallContext.
        return new ExitCallConfig(this);
    }

    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment methodEnv,
                                      TransactionContext tc) {
        Object invokedObject = methodEnv.getInvokedObject();
        // Returning here happens before any tracker is acquired, so there is nothing to release.
        if(invokedObject == null) return null;
        Object destination = getDestinationObject(methodEnv);
        Object message = getMessageObject(methodEnv);

        InterceptionContext ctx = TransactionMonitorService.getTransactionMonitor().getInterceptionContext();
        // The tracker is keyed by destination and must be handed back through ctx.release once its
        // values are copied out.
        JmsExitCallTracker tracker = (JmsExitCallTracker) ctx.acquire(JmsMessageHelper.getDestinationKey(destination));
        // Send-side subclasses always return a null message, so only the destination is tracked;
        // receive-side subclasses pass the received message through trackMessage.
        if (message == null) {
            tracker.trackDestination(destination, invokedObject, methodEnv.getMethodName(), LOG);
            if (DestinationBuilder.guardFlag != 0) tracker.trackMessage(destination, invokedObject, message, methodEnv.getMethodName());
        }
        else {
            tracker.trackMessage(destination, invokedObject, message, methodEnv.getMethodName());
        }

        // Values are copied from the tracker into the per-call config before the tracker is
        // released, so the exit call depends only on the config.
        final ExitCallConfig cconfig = (ExitCallConfig) TransactionMonitorService.getTransactionMonitor().getExitCallContext();
        DestinationBuilder builder = tracker.getDestinationBuilder();
        cconfig.setDestinationName(builder.getDestinationName());
        cconfig.setDestinationType(builder.getDestinationType());
        cconfig.setExitType(tracker.getExitType());

        ctx.release(tracker);

        return new AbstractExitCall(methodEnv, cconfig);
    }

    public abstract Object getDestinationObject(MethodExecutionEnvironment methodEnv);

    public abstract Object getMessageObject(MethodExecutionEnvironment methodEnv);
    
    @Override
    protected boolean isSnapshotCapable() {
        return true;
    }

    @Override
    protected boolean isCollectingMetrics() {
        return true;
    }

    @Override
    protected boolean shouldResolveExitCall() {
        return true;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    @Override
    protected void startSnapshot(MethodExecutionEnvironment methodEnv, TransactionContext2 tc) {
		if (debugEnabled4)
			LOG.debug(decodedStrings[2]);

		// Correlation headers from this class are always built as non-anonymous.
		final boolean anonymous = false;

        String uuid;
        // With a transaction context the header carries the transaction id, request GUID and
        // transaction name; a non-zero guardFlag replaces it with the default header anyway.
        if(tc != null) {
            uuid = transactionService.getCorrelationHeaderGenerator().createHeader(tc, getExitPointType(), 
					tc.getTransactionInfo().getTransactionId(), tc.getRequestGuid(), anonymous,
                    tc.getTransactionInfo().getTransactionName());
            if (DestinationBuilder.guardFlag != 0)
                uuid = transactionService.getCorrelationHeaderGenerator().createDefaultHeader();
        }
        else {
            uuid = transactionService.getCorrelationHeaderGenerator().createDefaultHeader();
        }

        Object invokedObject = methodEnv.getInvokedObject();
        Object destinationObject = getDestinationObject(methodEnv);
		// The header is applied through JmsMessageHelper using both the invoked object and the
		// destination taken from the call's arguments.
		JmsMessageHelper.trySetHeader(invokedObject, destinationObject, uuid);

		if (debugEnabled4)
			LOG.debug(decodedStrings[3] + uuid + "");
    }

    @Override
    protected void recordSnapshotCall(MethodExecutionEnvironment methodEnv, SnapshotExitCall sec) {
		if (debugEnabled4)
			LOG.debug(decodedStrings[1] + methodEnv);

		// The detail string comes from the same per-call config that createExitCall filled in.
		final ExitCallConfig config = (ExitCallConfig) TransactionMonitorService.getTransactionMonitor()
				.getExitCallContext();
		String details = config.getDetailString();

        if (debugEnabled4)
			LOG.debug(decodedStrings[0] + details + "");

        sec.setDetailString(details);
    }

	private static final String[] decodedStrings;
	static {
		String[] tempDecodedStrings = new String[4];
		tempDecodedStrings[0] = xorDecrypt(toXorChars(""));
		tempDecodedStrings[1] = xorDecrypt(toXorChars(""));
		tempDecodedStrings[2] = xorDecrypt(toXorChars(""));
		tempDecodedStrings[3] = xorDecrypt(toXorChars(""));
		decodedStrings = tempDecodedStrings;
	}

	/**
	 * Captured once per instance at construction, so a later change of log level does not affect
	 * this interceptor's debug output.
	 */
	private final boolean debugEnabled4 = LOG.isDebugEnabled();

	private final AgentContext transactionService = TransactionMonitorService
			.getTransactionMonitor();

	/**
	 * Only a one-character array gets this extra XOR with 47; empty and longer strings pass
	 * through unchanged.
	 */
	private static char[] toXorChars(String paramString) {
		char[] toChars = paramString.toCharArray();
		if (toChars.length == 1)
			toChars[0] ^= 47;
		return toChars;
	}

	/**
	 * Each character is XORed in place with a key chosen by its index mod 5, cycling 58, 92, 103,
	 * 12, 47; the caller's array is changed and the result is interned.
	 */
	private static String xorDecrypt(char[] xorChar) {
		for (int i = 0, j = xorChar.length; i < j; i++) {
			switch (i % 5) {
			case 0:
				xorChar[i] ^= 58;
				break;
			case 1:
				xorChar[i] ^= 92;
				break;
			case 2:
				xorChar[i] ^= 103;
				break;
			case 3:
				xorChar[i] ^= 12;
				break;
			default:
				xorChar[i] ^= 47;
			}
		}
		return new String(xorChar).intern();
	}
}
