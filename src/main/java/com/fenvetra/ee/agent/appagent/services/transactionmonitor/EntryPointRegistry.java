package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entry point classes seen so far, with the kind of call they take and
 * the name they are shown under.
 */
public class EntryPointRegistry {
    private final Map<String, CallType> callTypes = new ConcurrentHashMap<String, CallType>();
    private final Map<String, String> names = new ConcurrentHashMap<String, String>();

    public void register(String className, CallType callType, String name) {
        if (className == null) {
            return;
        }
        if (callType != null) {
            callTypes.put(className, callType);
        }
        if (name != null) {
            names.put(className, name);
        }
    }

    public void registerEntryPoint(String className, CallType callType, String name) {
        register(className, callType, name);
    }
}
