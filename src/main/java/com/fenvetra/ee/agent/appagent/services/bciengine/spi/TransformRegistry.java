package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Where the transformers of a pipeline record the classes they transformed.
 */
public interface TransformRegistry {
}
