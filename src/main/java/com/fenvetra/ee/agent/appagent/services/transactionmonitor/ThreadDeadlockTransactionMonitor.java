/*
 * Transaction monitor whose deadlock check reports threads deadlocked on object monitors, through
 * the threadMXBean inherited from AbstractTransactionMonitor. The constructor hands services,
 * scheduler, config channel and an adapted logger to the superclass, then calls initialize with
 * the inherited context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ThreadDeadlockTransactionMonitor
        extends AbstractTransactionMonitor {
    private static final Logger logger;

    public ThreadDeadlockTransactionMonitor(AgentServices agentServices, IConfigurationChannel configurationChannel, Scheduler scheduler) {
        super(agentServices, scheduler, configurationChannel, new LoggerAdapter(logger));
        boolean bl = stateFlag;
        // Runs after the superclass constructor, which is where this.context comes from.
        this.initialize(this.context);
        if (AFastMethodInterceptor.controlFlag) {
            stateFlag = !bl;
        }
    }

    @Override
    protected long[] findDeadlockedThreadIds() {
        // Covers only object-monitor deadlocks, not ownable synchronizers; ThreadMXBean returns
        // null when no threads are deadlocked.
        return threadMXBean.findMonitorDeadlockedThreads();
    }

    static {
        // Decodes the obfuscated logger name with a rotating five-value XOR key.
        char[] cs = "".toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            // The key is chosen by position modulo 5 and repeats every five characters.
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 47;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        // Interned logger name, fixed once in the static initializer.
        logger = Logger.getLogger(new String(cs).intern());
    }
}
