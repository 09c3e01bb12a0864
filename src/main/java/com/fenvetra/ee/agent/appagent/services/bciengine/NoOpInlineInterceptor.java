package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor;

/**
 * Stands in the interceptor cache for a class name whose inline interceptor couldn't be loaded.
 */
final class NoOpInlineInterceptor implements IInlineInterceptor {
}
