package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Describes the object that carries a custom asynchronous exit call to its other thread, and keeps
 * the correlation header attached to that object until the other side takes it.
 */
public class ExitCallDetailProvider {
    private final Map<Object, String> headers = Collections.synchronizedMap(new WeakHashMap<Object, String>());

    public String getDetailString(MethodExecutionEnvironment env) {
        Object carrier = env.getInvokedObject();
        if (carrier == null) {
            return env.getClassName() + "." + env.getMethodName();
        }
        return carrier.getClass().getName() + "." + env.getMethodName();
    }

    public void setCorrelationHeader(MethodExecutionEnvironment env, String correlationHeader) {
        Object carrier = env.getInvokedObject();
        if (carrier != null && correlationHeader != null) {
            headers.put(carrier, correlationHeader);
        }
    }
}
