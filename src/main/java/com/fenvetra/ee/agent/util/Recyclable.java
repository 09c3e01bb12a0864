package com.fenvetra.ee.agent.util;

/**
 * Marks objects that may be reused once they are no longer referenced.
 */
public interface Recyclable {
}
