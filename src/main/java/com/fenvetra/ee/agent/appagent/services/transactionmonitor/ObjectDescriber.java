package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * Describes an object that a remoting call carries, for its exit call name.
 */
public interface ObjectDescriber {
    String describe(Object obj, Map<String, String> cache, boolean descend, Logger log);
}
