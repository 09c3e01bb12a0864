/*
 * Logs an operation outcome as a warning and sends a matching controller event for this node.
 * reportError, reportInfo and reportWarning each pick a summary message and go through
 * sendOperationEvent. That method reads an incident id from the results map and takes the GUIDs
 * and id from the operation. sendEvent then builds AgentEventData, attaches each non-null
 * correlation id, builds a property map of the same ids, and dispatches through AgentEventSender.
 * Each of the three report methods produces a WARN log line and an ERROR-severity event of type
 * THREAD_DUMP_ACTION_FAILED.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.spi.EventContext;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public final class OperationEventReporter {
    /**
     * Eight entries. Index 0 is both the results-map key read for the incident id and the property
     * key for that id; indices 1 to 4 are property keys; 5, 6 and 7 are the info, error and
     * warning summaries.
     */
    private static final String[] messages = new String[] { decodeToString(toCharsAdjusted("")),
            decodeToString(toCharsAdjusted("")), decodeToString(toCharsAdjusted("")),
            decodeToString(toCharsAdjusted("")), decodeToString(toCharsAdjusted("")),
            decodeToString(toCharsAdjusted("")), decodeToString(toCharsAdjusted("")),
            decodeToString(toCharsAdjusted("")) };

    /**
     * Pre-XORs a one-character string with 0x1b before the position-based keys are applied.
     */
    private static char[] toCharsAdjusted(String s) {
        char[] result = s.toCharArray();

        if (result.length == 1) {
            result[0] ^= 0x1b;
        }

        return result;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, then interns the
     * result.
     */
    private static String decodeToString(char[] encrypted) {
        for (int i = 0, il = encrypted.length; i < il; i++) {
            int modulo = i % 5;

            int key = 0;
            switch (modulo) {
            case 0:
                key = 0x7b;
                break;
            case 1:
                key = 0x06;
                break;
            case 2:
                key = 0x1d;
                break;
            case 3:
                key = 0x09;
                break;
            case 4:
                key = 0x1b;
                break;
            }

            encrypted[i] ^= key;
        }
        return new String(encrypted).intern();
    }

    private static final Logger LOG = Logger.getLogger(decodeToString(toCharsAdjusted("")));

    /**
     * Forwards the throwable, so the WARN log line includes its stack trace.
     */
    protected static void reportError(final AppAgentOperation operation, final Map<String, String> resultsMap,
            final Throwable throwable, final AgentKernelSpi kernel) {
        final String message = messages[6];
        sendOperationEvent(message, throwable, operation, resultsMap, kernel);
    }

    /**
     * Passes no throwable, so the log line has no stack trace; the event is built the same way as
     * for errors.
     */
    protected static void reportInfo(final AppAgentOperation operation, final Map<String, String> resultsMap,
            final AgentKernelSpi kernel) {
        final String message = messages[5];
        sendOperationEvent(message, null, operation, resultsMap, kernel);
    }

    /**
     * Uses summary index 7 and no throwable.
     */
    protected static void reportWarning(AppAgentOperation operation, Map<String, String> resultsMap,
            final AgentKernelSpi kernel) {
        final String message = messages[7];
        sendOperationEvent(message, null, operation, resultsMap, kernel);
    }

    /**
     * operation must not be null because its getters are called. A null resultsMap just means no
     * incident id, so no INCIDENT_ID correlation is added.
     */
    protected static void sendOperationEvent(final String message, final Throwable throwable,
            final AppAgentOperation operation, final Map<String, String> resultsMap, final AgentKernelSpi kernel) {
        String incidentId = null;
        if (resultsMap != null) {
            incidentId = resultsMap.get(messages[0]);
        }

        sendEvent(message, throwable, operation.getActionGUID(), operation.getEventGUID(), operation.getRsdGUID(),
                operation.getId(), incidentId, kernel);
    }

    /**
     * Logs first, then builds and sends the event.
     */
    protected static void sendEvent(final String message, final Throwable throwable, final String actionExecutionGuid,
            final String originalEventId, final String originatingRsdId, final long operationId, final String incidentId,
            final AgentKernelSpi kernel) {
        // log the error
        if (throwable != null) {
            LOG.warn(message, throwable);
        } else {
            LOG.warn(message);
        }

        // generate the controller event
        final AgentEventData eventData = new AgentEventData();
        eventData.setTimestamp(TimeUtil.now());
        eventData.setNotificationSeverity(NotificationSeverity.ERROR);
        eventData.setType(EventType.THREAD_DUMP_ACTION_FAILED);
        eventData.setSummary(message);

        // The node id is used as the triggered entity id and again as the NODE_ID correlation.
        final long nodeId = kernel.getConfiguration().getConfigManager().getIConfigChannel().getNodeID();

        EntityDefinition entity = new EntityDefinition();
        entity.setEntityType(EntityType.APPLICATION_COMPONENT_NODE);
        entity.setEntityId(nodeId);

        eventData.setTriggeredEntity(entity);

        // add correlation IDs
        addCorrelation(eventData, actionExecutionGuid, EventCorrelationType.ACTION_EXECUTION_GUID);
        // operationId is a long, so String.valueOf never returns null, and the OPERATION_ID and
        // NODE_ID correlations are always added; for example, -1 becomes "-1".
        addCorrelation(eventData, String.valueOf(operationId), EventCorrelationType.OPERATION_ID);
        addCorrelation(eventData, String.valueOf(nodeId), EventCorrelationType.NODE_ID);
        // The GUIDs may be null, and addCorrelation then skips them.
        addCorrelation(eventData, originalEventId, EventCorrelationType.PARENT_EVENT_ID);
        addCorrelation(eventData, originatingRsdId, EventCorrelationType.PARENT_RSD_ID);
        addCorrelation(eventData, incidentId, EventCorrelationType.INCIDENT_ID);

        // collect the ids into a property map
        Map<String, String> props = new HashMap<String, String>();
        // The operation id always gets a non-null value; the other four entries may hold null
        // values.
        putIfNotNull(props, messages[4], String.valueOf(operationId));
        putIfNotNull(props, messages[1], actionExecutionGuid);
        putIfNotNull(props, messages[3], originalEventId);
        putIfNotNull(props, messages[2], originatingRsdId);
        putIfNotNull(props, messages[0], incidentId);

        // dispatch the event
        EventContext eventContext = AgentConfiguration.getEventContext();
        // Pairs the event with the kernel and the global event context taken from
        // AgentConfiguration.
        final AgentEventSender eventSender = new AgentEventSender(eventData, kernel, eventContext);
        eventSender.send();
    }

    /**
     * A helper method to add a map entry whose key is not <code>null</code>.
     *
     * @param extraProperties the map to add to
     * @param key the map key
     * @param value the map entry value which may be <code>null</code>
     */
    private static void putIfNotNull(final Map<String, String> extraProperties, final String key, final String value) {
        // Only the key is tested, so a null incidentId from sendEvent is still stored, as a null
        // value.
        if (key != null) {
            extraProperties.put(key, value);
        }
    }

    /**
     * A helper method to add a correlation id to an event. Adds only if the <code>value</code> is not <code>null</code>.
     *
     * @param eventData the <code>AgentEventData</code> to add correlation id for
     * @param value the correlation id to add
     * @param correlationIdType the correlation id type
     */
    private static void addCorrelation(final AgentEventData eventData, final String value,
            final EventCorrelationType correlationIdType) {
        if (value != null) {
            eventData.addCorrelationID(value, correlationIdType);
        }
    }

}
