package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The steps a class goes through, in order.
 */
public interface TransformPipeline {

    Iterable<PipelineTransformer> getTransformers();
}
