package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The names of the classes that a binding was applied to.
 */
class ClassLoadRecorder {

    final Map<String, Boolean> recorded = new ConcurrentHashMap<String, Boolean>();

    final Set<String> recordedNames = recorded.keySet();

    ClassLoadRecorder(Map<String, Boolean> initial) {
        if (initial != null) {
            recorded.putAll(initial);
        }
    }
}
