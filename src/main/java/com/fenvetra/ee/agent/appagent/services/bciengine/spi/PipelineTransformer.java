package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * One step of a transformation pipeline.
 */
public interface PipelineTransformer {

    void transform(ClassContext source, TransformContext context, TransformRegistry registry, TransformPipeline pipeline);
}
