package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

/**
 * Marks the request objects of the instrumentation templates, which the agent reads through its own accessor.
 */
public interface IHttpServletRequest {
}
