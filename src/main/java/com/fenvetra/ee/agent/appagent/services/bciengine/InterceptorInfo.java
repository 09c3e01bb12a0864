package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Description of a fast interceptor: its id, name, description and priority.
 */
public class InterceptorInfo {

    private final int interceptorId;
    private final String name;
    private final String description;
    private final int priority;

    public InterceptorInfo(int interceptorId, String name, String description, int priority) {
        this.interceptorId = interceptorId;
        this.name = name;
        this.description = description;
        this.priority = priority;
    }

    @Override
    public String toString() {
        return name + '[' + interceptorId + ']';
    }
}
