package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread map of the correlation strings taken from or handed to Akka messages.
 */
final class CorrelationMapHolder extends ThreadLocal<Map<Object, String>> {
    @Override
    protected Map<Object, String> initialValue() {
        return new HashMap<Object, String>();
    }
}
