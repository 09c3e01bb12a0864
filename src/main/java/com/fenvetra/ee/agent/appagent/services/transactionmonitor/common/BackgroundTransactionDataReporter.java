package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregationListener;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.PooledThreadStore;
import com.fenvetra.ee.agent.util.StackTraceCapture;
import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.NodeProperties;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A scheduled task which collects transaction metric data and reports it to the
 * metric aggregators in the background.
 *
 */
public class BackgroundTransactionDataReporter
        implements JavaSpecificHook, MetricAggregationListener
{
    private static final int DEFAULT_INTERVAL_MS = 200;

    /**
     * The most recent thread report data seen, cached to avoid looking up the
     * thread local data on every call
     */
    private ThreadReportData lastThreadData = null;

    /**
     * Thread local store. Keeps reporting structures to be only allocated once per thread.
     */
    private final ThreadLocalStore<ThreadReportData> threadLocalData = new ThreadLocalStore<ThreadReportData>();

    /**
     * Logger
     */
    static Logger log = Logger.getLogger(xorDecode(toXorChars("")));

    /**
     * The key for the queue type property
     */
    private static final String queueTypeKey = xorDecode(toXorChars(""));

    /**
     * The key for the property which flags thread-local queues enabled
     */
    private static final String threadLocalQueuesKey = xorDecode(toXorChars(""));

    /**
     * The key for the buffer size property
     */
    private static final String bufferSizeKey = xorDecode(toXorChars(""));

    /**
     * The key for the queue capacity property
     */
    private static final String queueCapacityKey = xorDecode(toXorChars(""));

    /**
     * The key for the number of queues
     */
    private static final String queueCountKey = xorDecode(toXorChars(""));

    /**
     * The number of flush cycles between adjustments
     */
    private static final int FLUSH_CYCLE = 50;

    private static final float[][] SAMPLING_RATE_TABLE = {
            {0.0f, 1.25f},
            {0.02f, 1.5f},
            {0.10f, 2.0f},
            {0.25f, 3.0f},
            {0.50f, 5.0f},
            {0.75f, 7.5f},
            {1.0f, 10.0f}
    };
    private int flushCounter;

    /**
     * The reporting queue type
     */
    private final BackgroundTransactionDataReporterQueueType queueType = readQueueType();

    /**
     * Flag indicating whether we are using thread local queues
     */
    private boolean threadLocalQueuesEnabled;

    /**
     * The transaction queues, where the reporting data is pooled and drained at
     * regular intervals
     */
    private ArrayList<BlockingQueue<ReportTask>> queues;

    /**
     * The buffers reporting data via circular
     */
    private ReportBuffer[] buffers;

    /**
     * The number of queues
     */
    private final int queueCount = StringUtils.toInt(NodeProperties.getProperty(queueCountKey), 50);

    /**
     * The round-robin index into the queue
     */
    private volatile int roundRobinIndex;

    /**
     * Flag which states whether the scheduler has been started
     */
    private volatile boolean started;

    /**
     * The capacity of each queue, also the upper bound for a buffer's sample size
     */
    private final int queueCapacity = StringUtils.toInt(NodeProperties.getProperty(queueCapacityKey), 50000);

    /**
     * The wrapper around the function that is run on each report cycle
     */
    private com.fenvetra.ee.util.spi.ScheduledTask scheduledTask;

    /**
     * The count buffer, storing the count for each pending measure
     */
    private long pendingCounts[];

    /**
     * The measure buffer, storing the measure for each pending count
     */
    private MetricAggregator pendingMetrics[];

    /**
     * The thread local queues
     */
    private ThreadLocal<ConcurrentLinkedQueue<ReportTask>> threadQueue;

    /**
     * The thread queue registry
     */
    private ThreadQueueRegistry threadQueueRegistry;

    /**
     * The transaction monitor
     */
    private AgentContext metricsSink;

    /**
     * The pool of threadReportData structures used on circular
     * reporting
     */
    private PooledThreadStore<ThreadReportData> pooledThreadData;

    /**
     * The absolute maximum number of entries in the threadReportData
     * store.
     */
    private static final int THREAD_POOL_LIMIT = 1000;

    /**
     * Strings for log messages
     */
    private static final String messages[] = {
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };

    /**
     * Construct an instance of the class
     *
     */
    public BackgroundTransactionDataReporter()
    {
        switch (queueType)
        {
            case threadLocalQueues:

                // Create the queues
                queues = new ArrayList<BlockingQueue<ReportTask>>(queueCount);
                for (int i = 0; i < queueCount; i++)
                {
                    queues.add(i, new ArrayBlockingQueue<ReportTask>(queueCapacity));
                }

                // Read the thread local queues property
                threadLocalQueuesEnabled =
                        StringUtils.toBoolean(NodeProperties.getProperty(threadLocalQueuesKey), false);

                // Create the thread local queue if so enabled
                if (threadLocalQueuesEnabled)
                {
                    threadQueue = new ThreadLocal<ConcurrentLinkedQueue<ReportTask>>();
                    threadQueueRegistry = new ThreadQueueRegistry();
                }
                break;

            case circular:

                // Get size from the node properties
                int bufferSize =
                        StringUtils.toInt(NodeProperties.getProperty(bufferSizeKey),
                                100);

                // Create the buffer array
                buffers = new ReportBuffer[queueCount];

                // Populate the buffer array and supporting pooledThreadData
                // store for threadLocalData
                for (int i = 0; i < queueCount; i++)
                    buffers[i] = new ReportBuffer(bufferSize);
                pooledThreadData = new PooledThreadStore<ThreadReportData>(ThreadReportData.class, THREAD_POOL_LIMIT);

                // Get the sink
                metricsSink = TransactionMonitorService.getTransactionMonitor();
                break;

            default:
                break;
        }
    }

    /**
     * Read the queue type from the node properties
     *
     * @return the queue type
     */
    private BackgroundTransactionDataReporterQueueType readQueueType()
    {
        String queueTypeStr = NodeProperties.getProperty(queueTypeKey);
        BackgroundTransactionDataReporterQueueType type;

        if (queueTypeStr != null)
        {
            type = EnumUtils.lookup(BackgroundTransactionDataReporterQueueType.class,
                    queueTypeStr);
            if (type == null)
            {
                log.warn(messages[2] + queueTypeStr
                        + messages[3]);
                type = BackgroundTransactionDataReporterQueueType.circular;
            }
        } else
            type = BackgroundTransactionDataReporterQueueType.circular;

        return type;
    }

    /**
     * Reports a metric
     *
     * @param delta    the metric delta
     * @param measure  the measure
     */
    public void reportMetric(long delta, MetricAggregator measure)
    {
        boolean debug = TransactionMonitor.debug;
        switch (queueType)
        {
            case threadLocalQueues:

                // Enqueue the task
                enqueue(delta, measure);

                // Report direct if debugging
                if (debug)
                    reportDirect(delta, measure);
                break;

            case circular:

                // Report direct
                reportDirect(delta, measure);
                break;

            default:
                break;
        }

		if (log.isTraceEnabled())
			log.trace(messages[9]);

        // Start the scheduler if it has not been started
        if (!started)
        {
            startScheduler();
        }
    }

    /**
     * Enqueue the supplied task
     *
     * @param delta   the metric
     * @param measure the measure
     */
    private void enqueue(long delta, MetricAggregator measure)
    {
        boolean debug = TransactionMonitor.debug;

        // Create the task
        ReportTask task;

        // Enqueue the task
        if (threadLocalQueuesEnabled)
        {
            // Acquire the thread local queue
            ConcurrentLinkedQueue<ReportTask> queue = threadQueue.get();
            if (queue == null)
            {
                queue = new ConcurrentLinkedQueue<ReportTask>();
                threadQueue.set(queue);
                threadQueueRegistry.register(Thread.currentThread(), queue);
            }

            // Create a new task when no pooled task is available, otherwise reuse one
            if (queue.isEmpty())
            {
                // Add the latest
                task = new DirectReportTask(delta, measure, Thread.currentThread());
                if (debug)
                {
                    task = queue.remove();
                    task.set(delta, measure);
                }
            } else
            {
                task = queue.remove();
                task.set(delta, measure);
            }

            if (!debug)
            {
                queues.get(nextQueueIndex()).offer(task);
                return;
            }
        }

        // Add the latest
        task = new DirectReportTask(delta, measure, null);
        queues.get(nextQueueIndex()).offer(task);
    }

    /**
     * Obtain the next queue index
     *
     * @return the next index
     */
    private int nextQueueIndex()
    {
        // Obtain the round-robin index and allow wrap-around
        int index = (roundRobinIndex++) % queueCount;
        if (index < 0)
            index = -index;
        return index;
    }

    /**
     * Report the delta to the measure
     *
     * @param ts      the metric delta
     * @param measure the measure to which the delta will be reported
     */
    private void reportDirect(long ts, MetricAggregator measure)
    {
        // Record in thread data for this thread when the transaction monitor provides a reporter
        if (TransactionMonitorService.getTransactionMonitor().getBackgroundDataReporter() != null)
        {
            recordInThreadData(ts, measure);
            if (!TransactionMonitor.debug)
                return;
        }

        // Report the metric to the measure
        measure.report(ts);
    }

    /**
     * Starts the scheduler
     *
     */
    private synchronized void startScheduler()
    {
        if (!started)
        {
            scheduledTask =
                    AgentConfiguration.getInstance().scheduleAtFixedRate(
                            this,
                            0L,
                            DEFAULT_INTERVAL_MS, AgentTimeUnit.MILLISECONDS);

            // Only start once
            started = true;
        }
    }


    /**
     * Process the queues
     *
     * @see java.lang.Runnable#run()
     */
    public synchronized void run()
    {
        try
        {
            switch (queueType)
            {
                case threadLocalQueues:
                    drainAllQueues();
                    if (TransactionMonitor.debug)
                        flushBuffers();
                    break;

                case circular:
                    flushBuffers();
                    break;

                default:
                    break;
            }
        } catch (Throwable t)
        {
            log.error(messages[5] + t.toString() + messages[6], t);
        }
    }

    /**
     * Drain all queues
     */
    private void drainAllQueues()
    {
        boolean debug = TransactionMonitor.debug;
        for (BlockingQueue<ReportTask> queue : queues)
        {
            drainQueue(queue);
            // Drain only one queue if debugging
            if (debug)
                break;
        }
    }

    /**
     * Drain the thread local queues
     *
     * @param drainQueue the queue to drain
     */
    private void drainQueue(BlockingQueue<ReportTask> drainQueue)
    {
        boolean debug = TransactionMonitor.debug;

        // Create the list into which we will drain the queue
        List<ReportTask> tasks = new ArrayList<ReportTask>(drainQueue.size());

        // Drain the queue
        drainQueue.drainTo(tasks);

        // Perform the tasks and hand them back to the thread local queue of
        // their thread for reuse
        for (ReportTask task : tasks)
        {
            task.execute();
            if (threadLocalQueuesEnabled)
            {
                // Add the task to the thread local queue
                ConcurrentLinkedQueue<ReportTask> queue = threadQueueRegistry.getQueue(task.getThread());
                if (queue != null)
                {
                    queue.add(task);
                }
            }
			if (debug)
				break;
        }
    }

    /**
     * Flush the thread local data into the buffers and flush the buffers into
     * the metric sink
     */
    private void flushBuffers()
    {
        boolean debug = TransactionMonitor.debug;

		if (log.isTraceEnabled())
			log.trace(messages[4]);

        // Upon completing the flush cycle, adjust the buffers to sample at the
        // appropriate rate
        boolean adjust = false;
        if (flushCounter++ >= FLUSH_CYCLE)
        {
            flushCounter = 0;
            adjust = true;
        }

        // Flush the buffers
        for (ReportBuffer buffer : buffers)
        {
            flushBuffer(buffer, adjust);
            if (debug)
                break;
        }
    }

    /**
     * Flush the buffer, to the measure
     *
     * @param buffer the buffer to flush
     * @param adjust true to adjust the sampling rate, otherwise false
     */
    private void flushBuffer(ReportBuffer buffer, boolean adjust)
    {
        boolean debug = TransactionMonitor.debug;

        // Determine the number of deltas in the buffer
        int size = buffer.getSize();

        // Create the pending counts if not sufficiently large
        if (pendingCounts != null)
        {
            if (size > pendingCounts.length)
            {
                pendingCounts = new long[(size + 1) * 2];
                pendingMetrics = new MetricAggregator[(size + 1) * 2];
                if (debug)
                {
                    pendingCounts = new long[(size + 1) * 2];
                    pendingMetrics = new MetricAggregator[(size + 1) * 2];
                }
            }
        } else
        {
            pendingCounts = new long[(size + 1) * 2];
            pendingMetrics = new MetricAggregator[(size + 1) * 2];
        }

        // Flush the buffer to the pending metrics
        buffer.drainTo(pendingCounts, pendingMetrics);

        // Now perform the metric reporting, until the first empty slot
        int ct = 0;
        for (int i = 0; i < pendingCounts.length; i++)
        {
            if (pendingMetrics[i] == null && !debug)
                break;
			pendingMetrics[i].report(pendingCounts[i]);
            pendingMetrics[i] = null;
            ct++;
			if (debug)
				break;
        }

		if (log.isTraceEnabled())
			log.trace(messages[7] + Integer.toString(ct) + messages[8]);

        // Adjust the buffer's sampling size if so required, only once per
        // flush cycle
        if (adjust)
            adjustBufferSampling(buffer);
    }

    /**
     * Adjust the buffer sampling size
     *
     * @param buffer the buffer
     */
    private void adjustBufferSampling(ReportBuffer buffer)
    {
        boolean debug = TransactionMonitor.debug;

        // Don't adjust the sample size beyond the max queue size
        if (buffer.getSampleSize() >= queueCapacity)
            return;

        // Determine the size for the sampling based on the sampling rate
        float rate = buffer.getSamplingRate();
        if (rate > 0f)
        {
            // Search the sampling rate table for the first entry whose threshold
            // exceeds the rate and take the scale of the entry before it
            float scale = 10f;
            for (int j = 1; j < SAMPLING_RATE_TABLE.length; j++)
            {
                if (rate < SAMPLING_RATE_TABLE[j][0])
                {
                    scale = SAMPLING_RATE_TABLE[j - 1][1];
                    if (!debug)
                        break;
                }
                if (debug)
                    break;
            }

            // Calculate the new size
            int newSize = (int) (buffer.getSampleSize() * scale);
            if (newSize > queueCapacity)
                newSize = queueCapacity;

            // Record the buffer's new size
            buffer.setSampleSize(newSize);
        }
    }

    /**
     * Obtain the threadReportData associated with the calling thread
     * from a cache when it exists, otherwise from the pooled store or the
     * thread local store. If an instance does not already exist, create one
     * and store it against the thread
     *
     * @return the current thread data
     */
    private ThreadReportData currentThreadData()
    {
        boolean debug = TransactionMonitor.debug;
        ThreadReportData threadData = lastThreadData;
        Thread currentThread = Thread.currentThread();
        if (threadData == null ||
                threadData.threadId != StackTraceCapture.getThreadId(currentThread))
        {
            // Threads with a small id are held in the pooled store, all
            // others in the slower thread local store
            long threadId = StackTraceCapture.getThreadId(currentThread);
            if (threadId < 1000)
            {
                threadData = pooledThreadData.get(currentThread);

                if (debug)
                    threadData = threadLocalData.get();
            } else
            {
                threadData = threadLocalData.get();
            }

            // Create it if not found
            if (threadData == null)
            {
                threadData = new ThreadReportData();

                if (threadId < 1000)
                {
                    pooledThreadData.put(currentThread, threadData);
                    if (!debug)
                        return threadData;
                }

                threadLocalData.set(threadData);
            }
        }
        return threadData;
    }

    /**
     * Record the delta in the thread local data
     *
     * @param delta   the metric
     * @param measure the measure
     */
    private void recordInThreadData(long delta, MetricAggregator measure)
    {
        ThreadReportData threadData = currentThreadData();

        // Record the delta
        if (threadData.record(delta, measure))
        {
            // Report the threadData in the next circular buffer
            buffers[nextQueueIndex()].add(threadData.deltas,
                    threadData.measures, threadData.count);
            // Reset the thread data's buffer
            threadData.reset();
        }

        // Maintain a reference to the thread data.  Since this is a cached value
        // it is sticky until it is null or a new value is discovered
        lastThreadData = threadData;
    }

    /**
     * Hands the current thread's data on and processes the queues at once
     */
    public void sync()
    {
        flushThreadData();
        run();
    }

    /**
     * Aggregates thread data which has not been flushed in circular mode
     */
    public void flushThreadData()
    {
        if (queueType == BackgroundTransactionDataReporterQueueType.circular)
        {
            ThreadReportData threadData = currentThreadData();

            // Report the threadData in the next circular buffer
            if (threadData.count > 0)
            {
                buffers[nextQueueIndex()].add(threadData.deltas,
                        threadData.measures, threadData.count);
                // Reset the thread data's buffer
                threadData.reset();
            }

            // Maintain a reference to the thread data.  Since this is a cached value
            // it is sticky until it is null or a new value is discovered
            lastThreadData = threadData;
        }
    }

    /**
     * Discards all pending thread data, buffered data and queued tasks
     */
    public void reset()
    {
        boolean debug = TransactionMonitor.debug;

        // Discard all thread data
        try
        {
            threadLocalData.clearAll();
        } catch (ReflectionException2 e)
        {
            log.error(messages[1] + e.toString()
                    + messages[0], e);
        }

        // Discard the buffers
        if (buffers != null)
        {
            for (ReportBuffer buffer : buffers)
            {
                if (buffer != null)
                    buffer.clear();
                if (debug)
                    break;
            }
        }

        // Clear the cached thread data and the pooled thread data
        lastThreadData = null;
        if (pooledThreadData != null)
            pooledThreadData.clear();

        // Clear the queues
        if (queues != null)
        {
            for (BlockingQueue<ReportTask> queue : queues)
            {
                queue.clear();
                if (debug)
                    break;
            }
        }
    }

    /**
     * Convert the supplied string into an xor'd character array
     *
     * @param str the string to mask
     * @return a masked character array
     */
    private static char[] toXorChars(final String str)
    {
        char[] res = str.toCharArray();
        if (res.length == 1)
            res[0] ^= 0x35;

        return res;
    }

    /**
     * Decode the supplied character array
     *
     * @param encoded the encoded character array
     * @return the decoded string
     */
    private static String xorDecode(final char[] encoded)
    {
        final char[] xors = encoded;
        for (int i = 0, j = xors.length; i < j; i++)
        {
            xors[i] ^= (i % 5 == 0 ? 0x54 : i % 5 == 1 ? 0x2A : i % 5 == 2 ? 0x48 : i % 5 == 3 ? 0x3e : 0x35);
        }
        return new String(xors).intern();
    }
}
