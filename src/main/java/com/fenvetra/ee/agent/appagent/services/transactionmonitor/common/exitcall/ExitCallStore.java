package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The exit calls seen so far, by exit point type and backend name. Names are
 * normalised through the exit point filter first, so the spellings of one
 * backend share one entry. Each exit point type holds at most
 * {@link #DEFAULT_CAPACITY} entries; further ones are not kept.
 */
public class ExitCallStore {

    public static final int DEFAULT_CAPACITY = 5000;

    private final ExitPointFilter nameResolver;
    private final int capacity;
    private final Map<TransactionExitPointType, Map<String, ExitCallInfo>> byType =
            new ConcurrentHashMap<TransactionExitPointType, Map<String, ExitCallInfo>>();

    public ExitCallStore(ExitPointFilter nameResolver) {
        this(nameResolver, DEFAULT_CAPACITY);
    }

    public ExitCallStore(ExitPointFilter nameResolver, int capacity) {
        this.nameResolver = nameResolver;
        this.capacity = capacity > 0 ? capacity : DEFAULT_CAPACITY;
    }

    private String keyOf(TransactionExitPointType type, String name) {
        if (name == null) {
            return "";
        }
        if (nameResolver != null) {
            String resolved = nameResolver.resolveName(type, name);
            if (resolved != null) {
                return resolved;
            }
        }
        return name;
    }

    private Map<String, ExitCallInfo> table(TransactionExitPointType type, boolean create) {
        Map<String, ExitCallInfo> table = byType.get(type);
        if (table == null && create) {
            Map<String, ExitCallInfo> created = new ConcurrentHashMap<String, ExitCallInfo>();
            table = ((ConcurrentHashMap<TransactionExitPointType, Map<String, ExitCallInfo>>) byType).putIfAbsent(type, created);
            if (table == null) {
                table = created;
            }
        }
        return table;
    }

    public ExitCallInfo get(TransactionExitPointType type, String name) {
        if (type == null) {
            return null;
        }
        Map<String, ExitCallInfo> table = table(type, false);
        return table == null ? null : table.get(keyOf(type, name));
    }

    /**
     * @return true when the entry was kept (false when the type is full)
     */
    public boolean put(TransactionExitPointType type, String name, ExitCallInfo info) {
        if (type == null || info == null) {
            return false;
        }
        Map<String, ExitCallInfo> table = table(type, true);
        String key = keyOf(type, name);
        if (table.size() >= capacity && !table.containsKey(key)) {
            return false;
        }
        table.put(key, info);
        return true;
    }

    public void clear() {
        byType.clear();
    }
}
