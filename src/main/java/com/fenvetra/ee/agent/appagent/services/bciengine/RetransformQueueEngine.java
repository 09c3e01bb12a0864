/*
 * Queues classes awaiting redefinition and drains them in batches on a BackgroundTask worker or,
 * through flush, on the caller's thread. enqueue wraps each class in a PendingClass sharing the
 * caller's request; processQueue takes up to batchLimit of them and passes them to the owning
 * engine's applyRules, so that engine must be set before processing. PermGen is checked through a
 * lazily found JMX collector hook both when enqueuing and before each batch, and an
 * UnmodifiableClassException turns the owning engine off.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.JmxCollectorHookProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.util.BackgroundTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RetransformQueueEngine extends BackgroundTask
{
    private static final Logger logger;
    /**
     * Initial batch limit; updateBatchLimit replaces it with the size configured in the
     * InstrumentationContext when that service is available.
     */
    public static final int BATCH_SIZE = 5;

    public final static String defaultName = xorDecode(toXorChars(""));

    private ConcurrentLinkedQueue<PendingClass> pendingQueue = new ConcurrentLinkedQueue<PendingClass>();
    private volatile int batchLimit = BATCH_SIZE;

    private AbstractBciEngine engineHost;
    /**
     * Set once a BciEngineException2 has been logged and cleared by the next successful batch, so
     * a run of consecutive failures logs only its first.
     */
    private boolean failureLogged;
    int runCount = 0;

    private com.fenvetra.ee.agent.appagent.kernel.spi.JmxCollectorHook kernelService;
    private boolean kernelLookupFailed;

    private static final String[] strings = new String[]{
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
    };

    static
    {
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

    public RetransformQueueEngine(AbstractBciEngine engine)
    {
        engineHost = engine;
        taskName = defaultName;
    }

    public RetransformQueueEngine()
    {
    }

    public void retransformLoaded(RetransformRequest request, Class<?>... classes) throws BciEngineException2
    {
        enqueue(request, classes);
    }

    public void enqueue(RetransformRequest request, Class<?>... classees)
            throws BciEngineException2
    {
        Class<?>[] classes = classees;
        // The check runs before anything is queued, so a PermGen refusal leaves the queue
        // unchanged.
        checkPermGen(classes.length);
        logger.info(strings[4] + classes.length + strings[3].toString());

        for (Class<?> c : classes)
            pendingQueue.add(new PendingClass(c, request));
    }

    /**
     * Makes the queued classes be processed soon: starts the worker thread when it isn't running.
     */
    public void trigger()
    {
        if (!isRunning())
            start();
    }

    /**
     * Processes the queued classes on the calling thread until the queue is empty.
     */
    public void flush()
    {
        // The limit is refreshed once per flush; 12 queued classes with a limit of 5 are processed
        // as batches of 5, 5 and 2.
        updateBatchLimit();
        while (!isEmpty())
            processQueue();
    }

    /**
     * Get the applicable logger for this implementation
     *
     * @return The logger instance
     */
    @Override
    public Logger getLogger()
    {
        return logger;
    }

    @Override
    protected void updateBatchLimit()
    {
        InstrumentationContext ic = getBciService();
        if (ic != null)
            batchLimit = ic.getRetransformBatchSize();

    }

    protected InstrumentationContext getBciService()
    {
        // Requires engineHost, which the no-argument constructor leaves unset.
        return (InstrumentationContext) engineHost.getKernelService().getService(InstrumentationContext.class);
    }

    @Override
    public boolean isEmpty()
    {
        return pendingQueue.isEmpty();

    }

    @Override
    public void processQueue()
    {
        try
        {
            flushBatch();
            failureLogged = false;
        } catch (ClassNotFoundException e)
        {
            logger.error(strings[2], e);
        } catch (UnmodifiableClassException e)
        {
            logger.warn(strings[1], e);
            disableRetransform();
        } catch (BciEngineException2 e)
        {
            if (!failureLogged)
            {
                e.log(logger, getClass().getSimpleName() + strings[0].toString());
                failureLogged = true;
            }
        }
    }

    private void flushBatch()
            throws ClassNotFoundException, UnmodifiableClassException, BciEngineException2
    {
        // Counts every call, including those that find the queue empty.
        runCount++;
        if (pendingQueue.isEmpty())
            return;

        if (logger.isDebugEnabled())
            logger.debug(strings[6] + pendingQueue.size() + "");

        List<PendingClass> mapElements = new ArrayList<PendingClass>();
        // peek guards poll so the batch stops early when the queue runs dry; classes polled here
        // have left the queue even if the batch later fails.
        for (int i = 0; pendingQueue.peek() != null && i < batchLimit; i++)
            mapElements.add(pendingQueue.poll());

        retransformBatch(mapElements.toArray(new PendingClass[mapElements.size()]));

        if (logger.isDebugEnabled())
            logger.debug(strings[7] + pendingQueue.size() + "");

    }

    protected void retransformBatch(PendingClass[] pendingClasses) throws BciEngineException2 {
        // Checked again per batch because classes can wait in the queue after the enqueue check; a
        // refusal propagates to processQueue, where it is logged once per failure run.
        checkPermGen(pendingClasses.length);
        engineHost.applyRules(pendingClasses);
    }

    protected void disableRetransform()
    {
        engineHost.setEnabled(false);
    }



    private void checkPermGen(int len) throws BciEngineException2 {
        getCollectorHook();

        if (kernelService != null && !kernelService.isPermGenAvailableForRetransform())
            throw new BciEngineException2(String.format(strings[5], len));
    }

    private com.fenvetra.ee.agent.appagent.kernel.spi.JmxCollectorHook getCollectorHook()
    {
        // A found hook is kept, and a null result sets kernelLookupFailed so the provider is not
        // asked again.
        if (kernelService == null && !kernelLookupFailed)
        {
            kernelService = JmxCollectorHookProvider.getHook(logger);
            kernelLookupFailed = (kernelService == null);
        }

        return kernelService;
    }

    private static char[] toXorChars(String src)
    {
        char [] dst = src.toCharArray();
        // Single-character strings get an extra XOR with the space character before the positional
        // mask.
        if (dst.length == 1)
            dst[0] = (char) (' ' ^ dst[0]);
        return dst;
    }

    private static String xorDecode(char[] chars)
    {
        int l = chars.length;
        char[] chars2 = chars;
        // In place: each character is XOR-ed with a mask picked by index modulo 5, then the string
        // is interned.
        for (int i = 0; i < l; i++)
        {
            char c = chars2[i];
            int maskIndex = i % 5;
            int maskByte;
            switch (maskIndex)
            {
                case 0: maskByte = 35; break;
                case 1: maskByte = 106; break;
                case 2: maskByte = 112; break;
                case 3: maskByte = 5; break;
                default:
                    maskByte = 32; break;
            }
            chars2[i] = (char) (c ^ maskByte);
        }
         String s = new String(chars2).intern();
        return s;
    }

}
