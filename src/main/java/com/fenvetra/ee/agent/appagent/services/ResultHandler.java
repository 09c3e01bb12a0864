package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.ValueHolder;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;

/**
 * Collects the methods registered for instrumentation, by "class.method(descriptor)", with their rule ids, until a
 * result dispatcher processes them.
 */
class ResultHandler {

    private static final Logger LOG = Logger.getLogger(ResultHandler.class.getName());

    private final CacheMap<String, ValueHolder<Integer>> pending = new CacheMap<String, ValueHolder<Integer>>();
    private volatile boolean closed;

    void register(String className, String methodName, String descriptor, int ruleId) {
        if (!closed) {
            pending.put(className + '.' + methodName + descriptor, new ValueHolder<Integer>(Integer.valueOf(ruleId)));
        }
    }

    void register(String[] classNames) {
        if (closed || classNames == null) {
            return;
        }
        for (String className : classNames) {
            pending.put(className, new ValueHolder<Integer>(Integer.valueOf(-1)));
        }
    }

    void register(List methods) {
        if (closed || methods == null) {
            return;
        }
        for (Object method : methods) {
            pending.put(String.valueOf(method), new ValueHolder<Integer>(Integer.valueOf(-1)));
        }
    }

    void process(Map<String, ValueHolder<Integer>> results) throws BciEngineException2 {
        if (closed) {
            throw new BciEngineException2("Result handler closed");
        }
        for (String key : results.keySet()) {
            pending.remove(key);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Instrumented " + key + " by rule " + results.get(key).get());
            }
        }
    }

    void onEmpty() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("No pending instrumentation results");
        }
    }

    void close() {
        closed = true;
        pending.clear();
    }
}
