package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * Describes an object by its string form, cached by that form; with descend, the name of its class
 * comes first.
 */
public class DefaultObjectDescriber implements ObjectDescriber {
    protected final Object owner;

    public DefaultObjectDescriber(Object owner) {
        this.owner = owner;
    }

    public String describe(Object obj, Map<String, String> cache, boolean descend, Logger log) {
        if (obj == null) {
            return TransactionMonitorBase.defaultValue;
        }
        String text = String.valueOf(obj);
        String key = obj.getClass().getName() + "|" + text;
        String cached = cache != null ? cache.get(key) : null;
        if (cached != null) {
            return cached;
        }
        String description = descend ? obj.getClass().getName() + ":" + text : text;
        if (cache != null) {
            cache.put(key, description);
        }
        return description;
    }
}
