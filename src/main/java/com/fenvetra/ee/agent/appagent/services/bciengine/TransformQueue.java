/*
 * Defers transformation of classes that cannot be handled when they are first seen. enqueue stores
 * each class context and its bytes in an unbounded queue and arms one scheduled drain, which fires
 * after delaySeconds. When the scheduler runs this hook, run drains the queue and resolves each
 * class. It then passes the saved bytes through the engine's ClassFileTransformer and puts classes
 * it could not find back in the queue, up to a retry limit. If anything is left, it schedules
 * another drain. It then sends one agent event that lists every class the transformer changed.
 * timerHandle, guarded by this object's monitor, records whether a drain is already scheduled.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EventContext;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TransformQueue implements JavaSpecificHook
{
    private static final Logger log;

    /**
     * A class whose retry count has reached this value is logged and dropped instead of requeued.
     */
    private static final int maxRetries = 5;

    private final BciEngineService context;

    private final BlockingQueue<PendingClass2> pending;

    private final Scheduler scheduler;

    private ScheduledTask timerHandle;

    /**
     * Counted in seconds; default 300, that is, five minutes. It is static, so setDelay affects
     * later schedules of every queue.
     */
    private static long delaySeconds = 300;

    public static void setDelay(long delay)
    {
        delaySeconds = delay;
    }

    TransformQueue(BciEngineService context)
    {
        this(context, AgentConfiguration.getScheduler());
    }

    TransformQueue(BciEngineService context, Scheduler scheduler)
    {
        this.context = context;
        this.scheduler = scheduler;
        pending = new LinkedBlockingQueue<PendingClass2>();
    }

    public void enqueue(ClassContext classContext, byte[] classBytes)
    {
        // The LinkedBlockingQueue has no capacity bound, so offer does not reject entries.
        pending.offer(new PendingClass2(classContext, classBytes));

        synchronized (this)
        {
            // Only the first enqueue after an idle period schedules a drain. Later ones see the
            // handle already set and rely on the pending drain.
            if (pending.size() > 0 && timerHandle == null)
            {
                scheduleDrain();
            }
        }
    }

    public synchronized void scheduleDrain()
    {
        timerHandle = scheduler.schedule(this, delaySeconds, AgentTimeUnit.SECONDS);
    }

    public void run()
    {
        int lvl = BciFlags.flag;
        List<PendingClass2> classes = new LinkedList<PendingClass2>();
        // drainTo takes a snapshot of the queue. Classes enqueued while this pass runs stay in the
        // queue and are picked up by the reschedule check below.
        pending.drainTo(classes);

        ClassFileTransformer transformer = context.getTransformer();
        List<String> transformed = new ArrayList<String>();
        List<PendingClass2> retry = new LinkedList<PendingClass2>();
        for (PendingClass2 pendingClass : classes)
        {
            ClassContext classContext = pendingClass.getClassContext();
            byte[] classBytes = pendingClass.getClassBytes();
            ClassLoader classLoader = classContext.getClassLoader();

            try
            {
                // Class names arrive in internal form with slashes, which loadClass does not
                // accept. For example, a/b/C becomes a.b.C. The transformer still receives the
                // original slash form.
                String className = classContext.getClassName().replace('/', '.');
                Class<?> cls;
                // A null loader stands for the bootstrap loader, so the class is looked up through
                // the context service instead.
                if (classLoader != null)
                {
                    cls = classLoader.loadClass(className);
                    if (lvl != 0)
                        cls = context.getContextService().findClass(className);
                } else
                {
                    cls = context.getContextService().findClass(className);
                }
                byte[] newBytes = transformer.transform(classLoader, classContext.getClassName(),
                        cls, cls.getProtectionDomain(), classBytes);

                // Per the ClassFileTransformer contract, null means the class was left unchanged,
                // so only non-null results are reported.
                if (newBytes != null)
                {
                    transformed.add(className);
                }
            } catch (ClassNotFoundException e)
            {
                // Missing classes are requeued while the retry count is below maxRetries. Once the
                // limit is reached, the error is logged and the class is dropped.
                if (PendingClass2.retryCount(pendingClass) < maxRetries)
                {
                    retry.add(pendingClass);
                    if (lvl != 0)
                    {
                        log.error(String.format(strings[2], e, classContext.getClassName()), e);
                    }
                } else
                {
                    log.error(String.format(strings[2], e, classContext.getClassName()), e);
                }
            } catch (IllegalClassFormatException | RuntimeException e)
            {
                log.error(String.format(strings[3], e, classContext.getClassName()), e);
            }

            if (lvl != 0) break;
        }

        // Retries go back only after the loop, so a class that failed is not seen again in the
        // same pass.
        pending.addAll(retry);
        synchronized (this)
        {
            // If work remains, a new drain is scheduled. Otherwise the handle is cleared, so the
            // next enqueue arms a fresh timer.
            if (pending.size() > 0)
            {
                scheduleDrain();
                if (lvl != 0)
                {
                    timerHandle = null;
                }
            } else {
                timerHandle = null;
            }
        }

        if (transformed.size() > 0)
        {
            reportTransformed(transformed);
        }
    }

    private void reportTransformed(Collection<String> classes)
    {
        // Class names are joined with newlines to form the body of a single event. The event is
        // sent with ERROR severity as an AGENT_EVENT, using the agent context of the owning
        // service.
        String classStr = StringUtils.join(classes, "\n");
        AgentEventData data = new AgentEventData(TimeUtil.now(),
                NotificationSeverity.ERROR, EventType.AGENT_EVENT,
                null, strings[1] + classStr + strings[0]);

        EventContext eventContext = AgentConfiguration.getServices();
        AgentEventSender sender = new AgentEventSender(data,
                context.getAgentContext(),
                eventContext);
        sender.send();
    }

    private static final String[] strings;
    static {
        String[] retStrings = new String[4];

        /* strings[0] */
        {
            char[] data = "".toCharArray();
            // A one-character value receives an extra XOR with 0x2b before the shared five-value
            // key cycle is applied.
            if (data.length == 1) data[0] ^= 0x2b;

            {
                for (int i = 0, len = data.length; i < len; i++)
                {
                    data[i] ^= (char) (i % 5 == 0 ? 0x4c:((i%5 == 1 ? 0x10:(i % 5 == 2 ? 0x72: (i%5 ==3 ?0x6d: 0x2b)))));
                }

                retStrings[0] = new String(data).intern();
            }
        }

        /* strings[1] */
        {
            char[] data = "".toCharArray();
            if (data.length == 1) data[0] ^= 0x2b;

            {
                for (int i = 0, len = data.length; i < len; i++)
                {
                    data[i] ^= (char) (i % 5 == 0 ? 0x4c:((i%5 == 1 ? 0x10:(i % 5 == 2 ? 0x72: (i%5 ==3 ?0x6d: 0x2b)))));
                }

                retStrings[1] = new String(data).intern();
            }
        }

        /* strings[2] */
        {
            char[] data = "".toCharArray();
            if (data.length == 1) data[0] ^= 0x2b;

            {
                for (int i = 0, len = data.length; i < len; i++)
                {
                    data[i] ^= (char) (i % 5 == 0 ? 0x4c:((i%5 == 1 ? 0x10:(i % 5 == 2 ? 0x72: (i%5 ==3 ?0x6d: 0x2b)))));
                }

                retStrings[2] = new String(data).intern();
            }
        }

        /* strings[3] */
        {
            char[] data = "".toCharArray();
            if (data.length == 1) data[0] ^= 0x2b;

            {
                for (int i = 0, len = data.length; i < len; i++)
                {
                    data[i] ^= (char) (i % 5 == 0 ? 0x4c:((i%5 == 1 ? 0x10:(i % 5 == 2 ? 0x72: (i%5 ==3 ?0x6d: 0x2b)))));
                }

                retStrings[3] = new String(data).intern();
            }
        }

        strings = retStrings;

        /* logger name */
        {
            char[] data = "".toCharArray();
            if (data.length == 1) data[0] ^= 0x2b;

            {
                for (int i = 0, len = data.length; i < len; i++)
                {
                    data[i] ^= (char) (i % 5 == 0 ? 0x4c:((i%5 == 1 ? 0x10:(i % 5 == 2 ? 0x72: (i%5 ==3 ?0x6d: 0x2b)))));
                }

                // The logger is created only after the message table is assigned, using a name
                // decoded the same way.
                log = Logger.getLogger(new String(data).intern());
            }
        }
    }
}
