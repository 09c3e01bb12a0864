/*
 * Schedules a one-shot MBeanInvokeTask on the shared Scheduler once the component is both active
 * and configured. It keeps at most one pending task, because each new schedule cancels the one
 * before. Activity arrives through setActive directly or through Observer.update with a Boolean.
 * configure marks the component ready and replays the current active flag, so these calls can come
 * in any order. Whether start has already run decides the delay: Config.registrationDelay after
 * start, a fixed 600 seconds before it.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.Config;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.Activatable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Observable;
import java.util.Observer;

public class DelayedMBeanRegistrar implements Activatable, Observer
{
    private static final Logger logger = Logger.getLogger("".intern());
    private volatile boolean active = false;
    private volatile boolean started = false;

    private final JmxRuleManager registry;
    private final JmxMetricService monitor;
    private final Scheduler scheduler;
    private volatile ScheduledTask pendingTask;
    private volatile boolean deferred;
    private volatile boolean configured = false;

    public DelayedMBeanRegistrar(JmxRuleManager registry, JmxMetricService monitor, Scheduler scheduler, boolean deferred)
    {
        this.registry = registry;
        this.monitor = monitor;
        this.scheduler = scheduler;

        this.deferred = deferred;
    }

    public void start()
    {
        // start schedules whenever active is already true, without checking configured; if not yet
        // active, scheduling waits for a later setActive.
        started = true;
        logger.info("".intern());
        if (isActive())
        {
            logger.info("".intern() + Config.registrationDelay + "".intern());
            scheduleRegistration(Config.registrationDelay);
        }
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        // The assignment happens before the test, so setting false is still stored, but a task
        // already scheduled is not cancelled.
        if ((this.active = active) && configured)
        {
            if (started)
            {
                logger.info("".intern() + Config.registrationDelay + "".intern());
                scheduleRegistration(Config.registrationDelay);
                // With bypassFlag nonzero the code falls through and schedules again with 600
                // seconds, which cancels the task just scheduled with the configured delay.
                if (JmxAttribute.bypassFlag == 0)
                {
                    return;
                }
            }
            long available = 600L;
            logger.info("".intern() + available + "".intern());
            scheduleRegistration(available);

        }
    }

    private void scheduleRegistration(long registrationDelaySec)
    {
        // Reads the volatile field once into a local so the null check and the cancel act on the
        // same task.
        final ScheduledTask task = pendingTask;
        if (task != null)
        {
            task.cancel(true);
        }
        pendingTask = scheduler.schedule(new MBeanInvokeTask(registry, monitor), registrationDelaySec, AgentTimeUnit.SECONDS);
    }

    public void configure(boolean deferred)
    {
        this.deferred = deferred;
        this.configured = true;
        // Replaying the stored flag makes a setActive(true) that arrived before configure take
        // effect now.
        setActive(this.active);
    }

    public void update(Observable agent, Object enabled)
    {
        // Any other argument, including null, is ignored and leaves the active flag unchanged.
        if (enabled instanceof Boolean)
        {
            setActive(((Boolean) enabled).booleanValue());
        }
    }
}
