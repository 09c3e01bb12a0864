package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Finds the name of the constant that has a value.
 */
public interface ConstantNameLookup {
}
