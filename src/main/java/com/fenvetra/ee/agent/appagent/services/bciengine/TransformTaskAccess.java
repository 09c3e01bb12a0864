package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Grants the creation of pipeline transform tasks outside their package.
 */
public final class TransformTaskAccess {
}
