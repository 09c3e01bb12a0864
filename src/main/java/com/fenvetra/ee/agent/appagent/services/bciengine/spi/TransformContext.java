package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * State that the transformers of a pipeline share while they transform a class.
 */
public interface TransformContext {
}
