package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transaction monitor's service properties as last received, read as
 * feature switches and flags.
 */
public class MonitorConfiguration {
    private final Map<String, String> properties = new ConcurrentHashMap<String, String>();
    private final ExitPointNaming exitPointNaming = new ExitPointNaming();

    public void setProperty(String name, String value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    public boolean getBoolean(String name) {
        return name != null && Boolean.parseBoolean(properties.get(name));
    }

    public boolean isFeatureEnabled(String name) {
        return getBoolean(name);
    }

    public boolean isFlagSet(String name) {
        return getBoolean(name);
    }

    public ExitPointNaming getExitPointNaming() {
        return exitPointNaming;
    }

    /**
     * Names exit points in metrics: by their subtype when they have one, else by their type.
     */
    public static final class ExitPointNaming {
        public String getName(TransactionExitPointType exitPointType, String exitPointSubtype) {
            if (exitPointSubtype != null && exitPointSubtype.length() > 0) {
                return exitPointSubtype;
            }
            return exitPointType != null ? exitPointType.name() : null;
        }
    }
}
