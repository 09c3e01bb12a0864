package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The diagnostic session policy of the business transactions named in a node property: a list of
 * business transaction ids, each optionally followed by ':' and the name of its session. Every transaction
 * of a listed business transaction gets a snapshot of that session, while the business transaction is configured.
 */
public class TransactionInterceptor implements SnapshotPolicyHandler, ServicePropertyListener, ConfigDataListener {

    private static final Logger logger = Logger.getLogger(TransactionInterceptor.class);

    private volatile Map<Long, String> sessions;

    public TransactionInterceptor(String sessionList) {
        this.sessions = parse(sessionList);
    }

    static Map<Long, String> parse(String sessionList) {
        Map<Long, String> parsed = new HashMap<Long, String>();
        if (sessionList == null) {
            return parsed;
        }
        for (Object item : StringUtils.splitToList(sessionList)) {
            String entry = ((String) item).trim();
            int separator = entry.indexOf(':');
            String id = separator < 0 ? entry : entry.substring(0, separator).trim();
            String name = separator < 0 ? id : entry.substring(separator + 1).trim();
            try {
                parsed.put(Long.valueOf(id), name);
            } catch (NumberFormatException e) {
                logger.warn(entry, e);
            }
        }
        return parsed;
    }

    public String findSessionName(long btId) {
        return sessions.get(btId);
    }

    public SnapshotPolicy getPolicy() {
        return SnapshotPolicy.DIAGNOSTIC_SESSION;
    }

    public SnapshotSettings evaluateSnapshot(TransactionContext2 context, long btId) {
        String sessionName = findSessionName(btId);
        return sessionName != null ? new SnapshotSettings(true, sessionName) : SnapshotSettings.defaults;
    }

    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
        this.sessions = parse(propertyValue);
    }

    public void applyTimestamps(ConfigRequest2 configRequest) {
    }

    public void loadConfiguration(ConfigRequest2 configRequest) {
        BTConfigurations configurations = configRequest.getBTConfigurations();
        if (configurations == null || configurations.getConfigurations() == null) {
            return;
        }
        Map<Long, String> current = new HashMap<Long, String>(this.sessions);
        for (Iterator<Long> it = current.keySet().iterator(); it.hasNext(); ) {
            if (!configurations.getConfigurations().containsKey(it.next())) {
                it.remove();
            }
        }
        this.sessions = current;
    }
}
