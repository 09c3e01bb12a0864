package com.fenvetra.ee.agent.appagent.services;

/**
 * A key and value pair that identifies, e.g., a logger and an exception class.
 */
abstract class AbstractKeyPair {
}
