/*
 * Handles RMI calls as an exit point interceptor that collects metrics but creates no exit call
 * and is not snapshot capable. When the base class calls recordSnapshotCall, it prints the first
 * call argument and the invoked object's class name to standard output. It also flips the shared
 * AFastMethodInterceptor.toggleState whenever WLSIIOPServerCorrelationInterceptor.depth is
 * nonzero.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RmiDebugInterceptor extends AbstractExitPointInterceptor {

    private static Logger logger;

    private final static String interceptorName;
    private final static String interceptorDescription;

    static final int MAGIC_VALUE = 777;

    private RmiEndpoint pendingCall = null;

    /**
     * Read per instance at construction, after the static block has set logger, so this holds the
     * debug level at the time the interceptor was created.
     */
    private boolean debugEnabled = logger.isDebugEnabled();

    private static final String[] strings;

    static {
        // Two output prefixes: index 1 goes before the first argument and index 0 before the class
        // name in recordSnapshotCall.
        String[] strs = new String[2];

        String s = "";
        
        interceptorDescription = (xorDecrypt(toXorChars(s)));
        s = "";
        interceptorName = (xorDecrypt(toXorChars(s)));

        s = "";
        strs[0] = (xorDecrypt(toXorChars(s)));
        s = "";
        strs[1] = (xorDecrypt(toXorChars(s)));
        strings = strs;
        logger = Logger.getLogger((xorDecrypt(toXorChars(""))));
    }

    @Override
    protected boolean isCollectingMetrics() {
        return true;
    }

    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment invocation, TransactionContext txSCtx) {
        // No exit call is produced, and shouldResolveExitCall returns false as well.
        return null;
    }

    @Override
    protected void startSnapshot(MethodExecutionEnvironment invocation, TransactionContext2 txSnapshotCtx) {
        // Snapshots are not supported here, in line with isSnapshotCapable returning false; any
        // call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }

    @Override
    protected void recordSnapshotCall(MethodExecutionEnvironment invocation, SnapshotExitCall call) {
        // Needs at least one parameter and a non-null invoked object, because both are
        // dereferenced without checks. The depth is read before printing, and each nonzero reading
        // inverts the toggle, so two such calls restore its previous value.
        int tempState = WLSIIOPServerCorrelationInterceptor.depth;
        System.out.println(strings[1] + invocation.getParamValues()[0]);
        System.out.println(strings[0] + invocation.getInvokedObject().getClass().getName());
        invocation.getInvokedObject().getClass().getName();
        if (tempState != 0) {
            AFastMethodInterceptor.toggleState = !AFastMethodInterceptor.toggleState;
        }
    }

    @Override
    protected boolean shouldResolveExitCall() {
        return false;
    }

    @Override
    protected boolean isDeferredReporting() {
        return false;
    }

    @Override
    protected boolean isSnapshotCapable() {
        return false;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    /**
     * Decodes the same way as the other interceptors in this package: an in-place XOR with five
     * keys chosen by i % 5, then intern.
     */
    private static String xorDecrypt(char[] cArr) {
        int i;
        char[] charr = cArr;
        int lenc;
        int lenci;
        char[] charsc;

        charsc = charr;
        lenc = charsc.length;
        lenci = 0;
        String ret;
        for (i = 0; (lenci = lenc) > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 59;
                    break;
            }
            charsc[i] ^= key;
        }
        ret = new String(charsc);
        return ret.intern();

    }

    private static char[] toXorChars(String s) {
        char[] charArr = s.toCharArray();
        // A one-character input gets an extra XOR with 0x3b first.
        if (charArr.length == 1) charArr[0] ^= 0x3b;
        return charArr;
    }
}
