package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import java.util.HashMap;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * A configured app server MBean filter: the object name pattern it applies to, and a comma separated list of
 * settings: {@code -a:NAME} excludes an attribute, {@code -o:NAME} an operation ({@code *} all of them), any
 * other item names an agent class that handles the matching MBeans.
 */
public class AppServerEntry {

    static final String EXCLUDE_ATTRIBUTE = "-a:";
    static final String EXCLUDE_OPERATION = "-o:";
    static final String ALL = "*";

    private final String id;
    private final ObjectName matcher;
    private final Map<String, String> agentClassMap = new HashMap<String, String>();
    private final Map<String, String> excludedAttributes = new HashMap<String, String>();
    private final Map<String, String> excludedOperations = new HashMap<String, String>();
    private boolean allAttributesExcluded;
    private boolean allOperationsExcluded;

    public AppServerEntry(String id, String objectNamePattern, String settings) {
        this.id = id;
        this.matcher = parse(objectNamePattern);
        if (settings == null) {
            return;
        }
        for (String item : settings.split(",")) {
            item = item.trim();
            if (item.startsWith(EXCLUDE_ATTRIBUTE)) {
                String name = item.substring(EXCLUDE_ATTRIBUTE.length());
                allAttributesExcluded |= ALL.equals(name);
                excludedAttributes.put(name, id);
            } else if (item.startsWith(EXCLUDE_OPERATION)) {
                String name = item.substring(EXCLUDE_OPERATION.length());
                allOperationsExcluded |= ALL.equals(name);
                excludedOperations.put(name, id);
            } else if (item.length() > 0) {
                agentClassMap.put(item, id);
            }
        }
    }

    private static ObjectName parse(String pattern) {
        try {
            return new ObjectName(pattern);
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException("Bad object name pattern " + pattern, e);
        }
    }

    public String getId() {
        return id;
    }

    public ObjectName getMatcher() {
        return matcher;
    }

    public ObjectName getObjectNameFilter() {
        return matcher;
    }

    public Map<String, String> getAgentClassMap() {
        return agentClassMap;
    }

    public Map<String, String> getExcludedAttributes() {
        return excludedAttributes;
    }

    public Map<String, String> getExcludedOperations() {
        return excludedOperations;
    }

    public boolean isAllAttributesExcluded() {
        return allAttributesExcluded;
    }

    public boolean isAllOperationsExcluded() {
        return allOperationsExcluded;
    }
}
