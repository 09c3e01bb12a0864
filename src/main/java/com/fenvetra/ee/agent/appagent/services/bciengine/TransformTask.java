package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.PipelineTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformPipeline;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRegistry;

class TransformTask implements Runnable
{
    private final ClassContext source;

    private final TransformContext context;

    private final TransformRegistry registry;

    private final TransformPipeline pipeline;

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
        int lvl = BciFlags.flag;
        for(PipelineTransformer transformer : pipeline.getTransformers())
        {
            if (BciLogging.getLogger().isDebugEnabled())
            {
                BciLogging.getLogger().debug(strings + source.getClassName() + "");
            }

            transformer.transform(source, context, registry, pipeline);

            if (lvl != 0) return;
        }
    }

    // Entry point for callers that cannot reach the private constructor.
    TransformTask(ClassContext source, TransformContext context, TransformRegistry registry,
            TransformPipeline pipeline, TransformTaskAccess access)
    {
        this(source, context, registry, pipeline);
    }

    private static final String strings;

    static {
        char[] method = "".toCharArray();
        for (int i = 0, len = method.length; i < len; i++)
        {
            method[i] ^= (char) (i % 5 == 0 ? 0x58:((i%5 == 1 ? 0x61:(i % 5 == 2 ? 0x2c: (i%5 ==3 ?0x32: 0x3b)))));
        }

        strings = new String(method).intern();
    }

}
