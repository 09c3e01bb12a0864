package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Statistics of a managed resource such as a pool, harvested from MBean attributes; a subclass names the field
 * that holds the resource's use and the one that holds its limit.
 */
public abstract class AManagedObject {

    private final Map<String, Integer> values = new ConcurrentHashMap<String, Integer>();

    protected abstract String getUsedField();

    protected abstract String getLimitField();

    public void setValue(String fieldName, Integer value) {
        if (fieldName != null && value != null) {
            values.put(fieldName, value);
        }
    }

    public boolean isLimitReached() {
        Integer used = values.get(getUsedField());
        Integer limit = values.get(getLimitField());
        return used != null && limit != null && limit.intValue() > 0 && used.intValue() >= limit.intValue();
    }

    public String getLimitMessage(String fieldName) {
        return getClass().getSimpleName() + " " + fieldName + " reached its limit: " + values.get(getUsedField())
                + " of " + values.get(getLimitField());
    }
}
