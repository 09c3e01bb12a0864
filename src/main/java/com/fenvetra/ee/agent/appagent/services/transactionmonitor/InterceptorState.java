package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * State that the exit call interceptors share: the parameter names resolved
 * for each call site.
 */
public class InterceptorState {
    private final Map<String, String[]> parameterNameCache =
            Collections.synchronizedMap(new HashMap<String, String[]>());

    public Map<String, String[]> getParameterNameCache() {
        return parameterNameCache;
    }
}
