/*
 * Intercepts a custom exit call and drives the exit-point steps of AbstractExitPointInterceptor
 * from two public calls. getDetailResult runs the superclass begin step and then returns
 * detailResult, which startSnapshot fills with a correlation header. configure stores an error
 * flag and an override detail and then runs the superclass end step. The overrides
 * hasThrownException and getErrorDetails report those stored values. The two calls form the start
 * and finish of one intercepted call, share the environment given at construction and share
 * mutable fields. CUSTOM or CUSTOM_ASYNC is fixed when the object is built.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class CustomExitCallInterceptor extends AbstractExitPointInterceptor {

    /**
     * Set by configure and returned unchanged by getErrorDetails, whatever ErrorInfo is passed in.
     */
    private String overrideDetail;
    /**
     * Set by configure. hasThrownException returns it directly, ignoring env, so true marks the
     * call as failed.
     */
    private boolean enabled;
    /**
     * Written only by startSnapshot. It stays null until a begin step reaches startSnapshot.
     */
    private String detailResult = null;
    private final Map<String, String> properties;
    private final String detailString;

    private final TransactionExitPointType exitPointType;

    private final MethodExecutionEnvironment environment;

    private static final String name;
    private static final String description;
    static {
        name = xorDecrypt(toXorChars(""));
        description = xorDecrypt(toXorChars(""));
    }
    
    private static Logger log = Logger.getLogger(xorDecrypt(toXorChars("")));

    public CustomExitCallInterceptor(MethodExecutionEnvironment environment, Map<String, String> properties, String detailString, boolean synchronous) {
        this.properties = properties;
        this.detailString = detailString;
        this.environment = environment;
        // true selects CUSTOM and false selects CUSTOM_ASYNC. The async choice later sets the
        // async flag in the header that startSnapshot builds.
        exitPointType = (synchronous ? TransactionExitPointType.CUSTOM : TransactionExitPointType.CUSTOM_ASYNC);
    }

    public String getDetailResult() {
        // The begin step runs first so that any header built during it is already in detailResult
        // when it is returned.
        super.onMethodBegin(environment);

        if (log.isDebugEnabled()) {
            log.debug(strings[3] + detailResult + "");
        }

        return detailResult;
    }

    public void configure(boolean e, String d) {
        enabled = e;
        overrideDetail = d;
        // The fields are assigned before the end step, so any read through hasThrownException or
        // getErrorDetails during that step sees the new values.
        super.onMethodEnd(environment);
    }

    @Override
    protected boolean hasThrownException(MethodExecutionEnvironment env) {
        return enabled;
    }

    @Override
    protected String getErrorDetails(ErrorInfo t) {
        return overrideDetail;
    }

    @Override
    protected boolean isCollectingMetrics() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor#shouldResolveExitCall()
     */
    @Override
    protected boolean shouldResolveExitCall() {
        return true;
    }

    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment environment, TransactionContext ctx) {
        // Each call builds a new MapExitCall from the properties, detail string and exit point
        // type captured at construction.
        return new MapExitCall(environment, properties, detailString, exitPointType);
    }

    /**
     * Can this exit point generate snapshots?
     *
     * @return <i>true</i> if it can.
     */
    @Override
    protected boolean isSnapshotCapable() {
        return true;
    }

    @Override
    protected void startSnapshot(MethodExecutionEnvironment mpi, TransactionContext2 ctx) {
        // With a context, the header carries the transaction id, the request id, the transaction's
        // header flags, and an async flag that is true only for CUSTOM_ASYNC. Without one, an
        // empty header is stored. Either way, every call replaces the previous detailResult.
        if (ctx != null) {
            detailResult = CorrelationHeaderBuilder.createHeaderWithFlags(ctx,
                    getExitPointType(), ctx.getTransactionInfo().getTransactionId(), ctx.getRequestId(),
                    exitPointType == TransactionExitPointType.CUSTOM_ASYNC,
                    ctx.getTransactionInfo().getHeaderFlags());
        }
        else {
            detailResult = CorrelationHeaderBuilder.emptyHeader();
        }
    }

    @Override
    protected void recordSnapshotCall(MethodExecutionEnvironment mpi, SnapshotExitCall exitCall) {
        // Snapshots record the same detail string that getExitPointName reports.
        exitCall.setDetailString(detailString);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    @Override
    protected String getExitPointName() {
        return detailString;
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
    public String toString() {
        boolean b= MapExitCall.toggle;
        StringBuilder s = new StringBuilder();
        // The result is strings[0], then strings[1] and detailString followed by a quote, then
        // strings[2] and exitPointType followed by a quote, then a closing ']'.
        s.append(strings[0]);
        s.append(strings[1]).append(detailString).append('\'');
        s.append(strings[2]).append(exitPointType).append('\'');
        s.append(']');
        String result=  s.toString();
        if (b){
			AFastMethodInterceptor.toggleFlag=!AFastMethodInterceptor.toggleFlag;
		}
        return result;
    }
	private static final String[] strings;
    static {
		String[] s = new String[4];
		s[0] = xorDecrypt(toXorChars(""));
		s[1] = xorDecrypt(toXorChars(""));
		s[2] = xorDecrypt(toXorChars(""));
		s[3] = xorDecrypt(toXorChars(""));
		strings = s;
	}
	
	/**
	 * Only a one-character input gets an extra XOR with 'F' here, and xorDecrypt then XORs index 0
	 * with '5'. Empty or longer input is passed through unchanged.
	 */
	private static char[] toXorChars(final String str) {
		final char[] charArray = str.toCharArray();
		if (charArray.length == 1) {
			charArray[0] ^= 'F';
		}
		return charArray;
	}
	
	/**
	 * Modifies the array in place, using key '5', 'L', '\\', 'x' or 'F' by index modulo 5. For
	 * example, index 8 gives 8 % 5 = 3 and uses 'x'. The caller must not reuse the array.
	 */
	private static String xorDecrypt(final char[] array) {
		for (int length = array.length, i = 0; i < length; ++i) {
            switch (i % 5) {
            case 0:
                array[i] ^= '5';
                break;
            case 1:
                array[i] ^= 'L';
                break;
            case 2:
                array[i] ^= '\\';
                break;
            case 3:
                array[i] ^= 'x';
                break;
            default:
                array[i] ^= 'F';
                break;
            }
        }
		return new String(array).intern();
	}
}
