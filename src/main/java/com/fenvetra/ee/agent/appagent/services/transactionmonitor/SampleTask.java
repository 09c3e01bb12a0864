/*
 * Drains names queued on a DiagnosticSampler, registers them as thread-task diagnostic data and
 * caches the component id returned for each name. run reads and writes collections reached through
 * the sampler passed as service: the pending queue, a key set used as a staging buffer, a
 * diagnostic-data list and the thread-task cache. It returns early when the sampler is stopped,
 * and when the sampler is throttled it raises a rate-limited event. The finally block empties both
 * staging collections, so each run starts from empty buffers whatever the outcome.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiagnosticDataFactory;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

import java.util.Map;
import java.util.Set;

class SampleTask implements JavaSpecificHook {
    /**
     * Every static DiagnosticSampler accessor in run is called with this sampler, so it supplies
     * the queue, the buffers, the cache and the config.
     */
    private final DiagnosticSampler service;
    final DiagnosticSampler owner;
    /**
     * Built once at class load. run uses index 0 for the failure log, 1 as the event text suffix,
     * 2 for the empty-result error, 3 for the result log and 4 as the event text prefix.
     */
    private static final String[] messages = decodeMessages();

    public SampleTask(DiagnosticSampler owner, DiagnosticSampler service) {
        this.owner = owner;
        this.service = service;
    }

    public void run() {
        boolean flag = DebugFlags.enabled;
        try {
            if (DiagnosticSampler.isStopped(service)) {
                // The finally block still runs on this return, so the staging collections are
                // cleared even when the sampler is stopped.
                return;
            }
            boolean throttled = DiagnosticSampler.isThrottled(service);
            if (throttled) {
                EventType event = EventType.AGENT_ASYNC_ADD_REG_LIMIT_REACHED;
                // The event service decides whether 900000 ms (15 minutes) have passed since the
                // last report of this event. A throttled sampler therefore raises at most one
                // event per window instead of one per run.
                if (DiagnosticSampler.getAgentServices(service).getEventService().isReportDue(event, 900000)) {
                    // The event text is the prefix, then the current threshold, then the suffix.
                    DiagnosticSampler.getAgentServices(service).getEventService().raiseEvent(event, messages[4] + DiagnosticSampler.getThresholdOf(service) + messages[1]);
                }
            }
            if (DiagnosticSampler.getPendingQueue(service).isEmpty()) {
                // Nothing to do
                return;
            }

            // drainTo moves every queued name into the key set and empties the queue. Because the
            // target is a Set, a name queued twice is registered only once.
            DiagnosticSampler.getPendingQueue(service).drainTo(DiagnosticSampler.getThreadKeys(service));

            for (String key : (Set<String>) DiagnosticSampler.getThreadKeys(service)) {
                // The name fills all three identifying fields of the diagnostic entry.
                DiagnosticSampler.getDiagnosticData(service).add(DiagnosticDataFactory.create(key, key, key, ApplicationDiagnosticDataType.THREAD_TASK));

                if (flag) {
                    break;
                }
            }

            if (DiagnosticSampler.getDiagnosticData(service).size() > 0) {
                // Registration answers with the ids of the registered thread tasks, keyed by name
                Map map = DiagnosticSampler.getTransactionConfig(service).register(DiagnosticSampler.getDiagnosticData(service), DiagnosticSampler.getLogger()).getResultMap();
                if (null != map && !map.isEmpty()) {
                    DiagnosticSampler.getLogger().info(messages[3] + map + "");
                    for (String key : (Set<String>) map.keySet()) {
                        // Ids come back as Long values. Any other type throws ClassCastException,
                        // which the Throwable handler below logs.
                        ComponentId componentId = new ComponentId((Long) map.get(key));
                        // putIfAbsent keeps an id that is already cached for the name, so
                        // registering the same name again never replaces it.
                        DiagnosticSampler.getThreadTaskCache(service).putIfAbsent(key, componentId);
                        if (flag) {
                            break;
                        }
                    }
                    if (!flag) {
                        return;
                    }
                }
                // Reached when registration returns a null or empty map, meaning none of the
                // drained names received an id.
                DiagnosticSampler.getLogger().error(messages[2]);
            }
            return;
        } catch (Throwable e) {
            // Catching Throwable keeps any failure, including errors thrown by registration, from
            // escaping run. The buffers are still cleared in finally.
            DiagnosticSampler.getLogger().error(messages[0], e);
            return;
        } finally {
            // Because the buffers are cleared here, a failed run drops the names it drained
            // instead of retrying them on the next run.
            DiagnosticSampler.getThreadKeys(service).clear();
            DiagnosticSampler.getDiagnosticData(service).clear();
        }
    }

    /**
     * Rebuilds each message by XORing every character with the key character at position i % 5 and
     * interning the result. For example, character 7 uses key character 2. The five results fill
     * the array in the order k to o.
     */
    private static String[] decodeMessages() {
        String k = "";
        String l = "";
        String m = "";
        String n = "";
        String o = "";

        char[] k_toCharArray = k.toCharArray();
        char[] l_toCharArray = l.toCharArray();
        char[] m_toCharArray = m.toCharArray();
        char[] n_toCharArray = n.toCharArray();
        char[] o_toCharArray = o.toCharArray();

        int k_length = k_toCharArray.length;
        char[] k_array = k_toCharArray;
        for (int k_i = 0; k_length > k_i; k_i++) {
            k_array[k_i] = (char) (k_array[k_i] ^ "\u002e\u0073\u001e\u0037\u0014".charAt(k_i % 5));
        }
        String k_result = new String(k_array).intern();

        int l_length = l_toCharArray.length;
        char[] l_array = l_toCharArray;
        for (int l_i = 0; l_length > l_i; l_i++) {
            l_array[l_i] = (char) (l_array[l_i] ^ "\u002e\u0073\u001e\u0037\u0014".charAt(l_i % 5));
        }
        String l_result = new String(l_array).intern();

        int m_length = m_toCharArray.length;
        char[] m_array = m_toCharArray;
        for (int m_i = 0; m_length > m_i; m_i++) {
            m_array[m_i] = (char) (m_array[m_i] ^ "\u002e\u0073\u001e\u0037\u0014".charAt(m_i % 5));
        }
        String m_result = new String(m_array).intern();

        int n_length = n_toCharArray.length;
        char[] n_array = n_toCharArray;
        for (int n_i = 0; n_length > n_i; n_i++) {
            n_array[n_i] = (char) (n_array[n_i] ^ "\u002e\u0073\u001e\u0037\u0014".charAt(n_i % 5));
        }
        String n_result = new String(n_array).intern();

        int o_length = o_toCharArray.length;
        char[] o_array = o_toCharArray;
        for (int o_i = 0; o_length > o_i; o_i++) {
            o_array[o_i] = (char) (o_array[o_i] ^ "\u002e\u0073\u001e\u0037\u0014".charAt(o_i % 5));
        }
        String o_result = new String(o_array).intern();

        String[] result = new String[5];
        result[0] = k_result;
        result[1] = l_result;
        result[2] = m_result;
        result[3] = n_result;
        result[4] = o_result;
        return result;
    }
}
