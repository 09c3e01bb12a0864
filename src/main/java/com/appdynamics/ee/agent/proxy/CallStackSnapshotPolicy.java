/*
 * Decides whether a call-stack snapshot may be taken by checking the counters and gate inherited
 * from SnapshotPolicyBase against the limits in SnapshotService3. A forced decision uses only the
 * forced-snapshot limit. A starting transaction uses the start limit when the static callDepth is
 * zero. Otherwise the decision falls through to the concurrency and queue limits. Each refusal
 * outside the forced path asks ZmqProxyStarter to refresh its state. A start at nonzero depth also
 * flips the shared AFastMethodInterceptor.flowFlag, which PythonAgentProxy reads and flips as
 * well.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotSchedule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.SnapshotPolicyBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

public final class CallStackSnapshotPolicy extends SnapshotPolicyBase {
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    /**
     * Read once at the top of shouldSample. When it is zero, a starting transaction is judged by
     * the start limit alone.
     */
    public static int callDepth;
    /**
     * Message pieces for the debug line in shouldSample, joined in the order 4, 3, 1, 0, 5, 2
     * around the gate state, the counts, the limit and the transaction details.
     */
    private static final String[] strings = new String[]{decode(toChars("")),
                                                         decode(toChars("")),
                                                         decode(toChars("")),
                                                         decode(toChars("")),
                                                         decode(toChars("")),
                                                         decode(toChars(""))};

    public CallStackSnapshotPolicy(Scheduler scheduler, SnapshotSchedule snapshotSchedule, AgentServices agentServices) {
        super(scheduler, snapshotSchedule, agentServices);
    }

    @Override
    public boolean shouldSample(boolean transactionStarting, boolean forceDecideStart, ExitCallContext exitCallContext) {
        int depth = callDepth;
        // A forced decision returns straight away, so it neither logs nor triggers the state
        // refresh below. Example: a forced count of 2 against a limit of 3 gives true.
        if (forceDecideStart) {
            return forcedSnapshotCount.get() < SnapshotService3.forcedSnapshotLimit;
        }
        boolean canSnapshot;
        // Breaking out of this block keeps the start-limit result, while falling through replaces
        // it with the concurrency check.
        decided:
        {
            if (transactionStarting) {
                canSnapshot = !snapshotGate.isClosed()
                        && startSnapshotCount.get() < SnapshotService3.startSnapshotLimit.get();
                // Example: with the gate open, 3 starts against a limit of 5 and depth 0, the
                // result is true without looking at concurrent or queued counts. At depth 2 the
                // start result is discarded instead.
                if (depth == 0) break decided;
                AFastMethodInterceptor.flowFlag = !AFastMethodInterceptor.flowFlag;
            }
            // Read once so that the logged limit is the same one that was compared.
            int concurrentLimit = SnapshotService3.concurrentSnapshotLimit;
            canSnapshot = !snapshotGate.isClosed()
                    && concurrentSnapshotCount.get() < concurrentLimit
                    && queuedSnapshotCount.get() < SnapshotService3.queuedSnapshotLimit;
            // The exit-call context is used only here, when a refusal is logged at debug level.
            if (!canSnapshot && logger.isDebugEnabled()) {
                logger.debug(strings[4] + snapshotGate.isClosed()
                        + strings[3] + concurrentSnapshotCount.get()
                        + strings[1] + concurrentLimit
                        + strings[0] + strings[5]
                        + exitCallContext.getTransactionId()
                        + strings[2] + exitCallContext.getTransactionName()
                );
            }
        }

        // Reached for both start and concurrency refusals, never for forced decisions.
        if (!canSnapshot) {
            ZmqProxyStarter.refreshState(false, true);
        }

        return canSnapshot;
    }

    /**
     * Always reports the policy as enabled.
     */
    @Override
    public boolean isDisabled() {
        return false;
    }

    // Strings shorter than two characters also get their first character masked.
    private static char[] toChars(String val) {
        char[] chars = val.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 19);
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five values chosen by its index modulo 5 and
     * returns the interned string. The array passed in is overwritten.
     */
    private static String decode(char[] chars) {
        char[] toret = chars;
        int max = chars.length;

        for (int i = 0; max > i; ++i) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (c ^ 109);
                    break;
                case 1:
                    chars[i] = (char) (c ^ 81);
                    break;
                case 2:
                    chars[i] = (char) (c ^ 34);
                    break;
                case 3:
                    chars[i] = (char) (c ^ 25);
                    break;
                default:
                    chars[i] = (char) (c ^ 19);
            }
        }

        return new String(toret).intern();
    }
}
