/*
 * Carries one class through transformation on a worker thread, in one of two modes. The
 * public-facing constructor stores an AgentCounters transformer with the class data, a latch and a
 * counter. run then calls that transformer, stores its output for getResult, and always lowers the
 * counter and releases the latch. The other constructors build a pipeline task, in which run
 * applies each PipelineTransformer of the pipeline to the source class context. run chooses the
 * mode by checking whether a transformer was supplied.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.PipelineTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformPipeline;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRegistry;
import com.fenvetra.ee.agent.util.AgentLogFile;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.CountDownLatch;

class TransformTask implements Runnable
{
    private final ClassContext source;

    private final TransformContext context;

    private final TransformRegistry registry;

    private final TransformPipeline pipeline;

    private AgentCounters transformer;

    private ClassLoader loader;

    private String className;

    private Class<?> classBeingRedefined;

    private byte[] classfileBuffer;

    private CountDownLatch latch;

    private Logger log;

    private AgentLogFile logFile;

    private Counter counter;

    /**
     * Volatile, so a thread that waited on the latch reads the stored result. The result is null
     * if the transform failed or returned null.
     */
    private volatile byte[] result;

    TransformTask()
    {
        // Every field is left null.
        this(null, null, null, null);
    }

    TransformTask(AgentCounters transformer, ClassLoader loader, String className, Class<?> classBeingRedefined,
            byte[] classfileBuffer, CountDownLatch latch, Logger log, AgentLogFile logFile, Counter counter,
            InstrumentationContext owner)
    {
        // The pipeline fields stay null. The supplied transformer is what later sends run down the
        // direct path.
        this(new ClassContext(loader, className), null, null, null);
        this.transformer = transformer;
        this.loader = loader;
        this.className = className;
        this.classBeingRedefined = classBeingRedefined;
        this.classfileBuffer = classfileBuffer;
        this.latch = latch;
        this.log = log;
        this.logFile = logFile;
        this.counter = counter;
        // Raised at construction and lowered in the finally block of runTransformation, so the
        // counter tracks tasks not yet finished.
        counter.increment();
    }

    byte[] getResult()
    {
        return result;
    }

    private void runTransformation()
    {
        try
        {
            result = transformer.transform(loader, className, classBeingRedefined, classfileBuffer);
        }
        catch (Throwable t)
        {
            // Any throwable, including errors, is logged to the logger and, when present, to the
            // agent log file. It is not rethrown, so the result stays null.
            log.warn(className + ": " + t, t);
            if (logFile != null)
            {
                logFile.logError(className + ": " + t);
            }
        }
        finally
        {
            // Running in finally guarantees that a thread waiting on the latch is released, even
            // when the transform throws.
            counter.decrement();
            latch.countDown();
        }
    }

    @Override
    public String toString()
    {
        return className;
    }

    private TransformTask(ClassContext source, TransformContext context, TransformRegistry registry,
            TransformPipeline pipeline)
    {
        this.source = source;
        this.context = context;
        this.registry = registry;
        this.pipeline = pipeline;
    }

    public void run()
    {
        // A task built with a transformer never reaches the pipeline loop.
        if (transformer != null)
        {
            runTransformation();
            return;
        }
        int lvl = BciFlags.flag;
        for(PipelineTransformer transformer : pipeline.getTransformers())
        {
            if (BciLogging.getLogger().isDebugEnabled())
            {
                BciLogging.getLogger().debug(strings + source.getClassName() + "");
            }

            // Each transformer receives the same context, registry and pipeline, in the order
            // getTransformers returns them.
            transformer.transform(source, context, registry, pipeline);

            if (lvl != 0) return;
        }
    }

    // Entry point for callers that cannot reach the private constructor.
    TransformTask(ClassContext source, TransformContext context, TransformRegistry registry,
            TransformPipeline pipeline, TransformTaskAccess access)
    {
        // The access argument is ignored; the task is built exactly as by the private constructor.
        this(source, context, registry, pipeline);
    }

    private static final String strings;

    static {
        char[] method = "".toCharArray();
        for (int i = 0, len = method.length; i < len; i++)
        {
            // The single debug prefix is decoded with a repeating five-value XOR key, chosen by
            // position modulo 5.
            method[i] ^= (char) (i % 5 == 0 ? 0x58:((i%5 == 1 ? 0x61:(i % 5 == 2 ? 0x2c: (i%5 ==3 ?0x32: 0x3b)))));
        }

        strings = new String(method).intern();
    }

}
