package com.fenvetra.ee.events;

import com.fenvetra.ee.agent.commonservices.ServiceEventData;
import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

@ProtoFile
public class AgentEventData implements SingularitySerializable, ServiceEventData {
    @NotSerialized
    private static final long serialVersionUID = 1L;
    @FieldNumber(2)
    private long timestamp;
    @FieldNumber(3)
    private long endTime;
    @FieldNumber(4)
    private NotificationSeverity notificationSeverity;
    @FieldNumber(5)
    private EventType type;
    @FieldNumber(6)
    private String subType;
    @FieldNumber(7)
    private String summary;
    @FieldNumber(8)
    private Map<String, String> eventDetails = new LinkedHashMap<String, String>();
    @FieldNumber(9)
    private String guid;
    @FieldNumber(10)
    private EntityDefinition triggeredEntity;
    @FieldNumber(11)
    private Map<String, EventCorrelationType> correlationIDs = new LinkedHashMap<String, EventCorrelationType>();
    @FieldNumber(12)
    private Set<Long> errorIDs = new LinkedHashSet<Long>();

    public AgentEventData() {
    }

    public AgentEventData(long time, NotificationSeverity severity, EventType type, Map<?, ?> details, String message) {
        this.timestamp = time;
        this.endTime = time;
        this.notificationSeverity = severity;
        this.type = type;
        this.summary = message;
        if (details != null) {
            for (Map.Entry<?, ?> e : details.entrySet()) {
                this.eventDetails.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
        }
    }

    public AgentEventData(long time, NotificationSeverity severity, EventType type, Map<?, ?> details, EventMessage message) {
        this(time, severity, type, details, EventMessageFormatter.getInstance().format(message));
    }

    public boolean shouldSend() {
        return this.type != null;
    }

    public EventType getEventType() {
        return this.type;
    }

    public NotificationSeverity getSeverity() {
        return this.notificationSeverity;
    }

    public Map<String, String> getDetails() {
        return this.eventDetails;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setNotificationSeverity(NotificationSeverity notificationSeverity) {
        this.notificationSeverity = notificationSeverity;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public String getSubType() {
        return this.subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getSummary() {
        return this.summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void addEventDetail(String name, String value) {
        this.eventDetails.put(name, value);
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setTriggeredEntity(EntityDefinition triggeredEntity) {
        this.triggeredEntity = triggeredEntity;
    }

    public void addCorrelationID(String value, EventCorrelationType type) {
        this.correlationIDs.put(value, type);
    }

    public void addErrorID(long errorID) {
        this.errorIDs.add(errorID);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AgentEventData that = (AgentEventData) o;
        return this.timestamp == that.timestamp && this.type == that.type
                && this.notificationSeverity == that.notificationSeverity
                && (this.summary == null ? that.summary == null : this.summary.equals(that.summary));
    }

    @Override
    public int hashCode() {
        int result = (int) (this.timestamp ^ (this.timestamp >>> 32));
        result = 31 * result + (this.type == null ? 0 : this.type.hashCode());
        result = 31 * result + (this.notificationSeverity == null ? 0 : this.notificationSeverity.hashCode());
        return 31 * result + (this.summary == null ? 0 : this.summary.hashCode());
    }

    @Override
    public String toString() {
        return "[" + this.notificationSeverity + " " + this.type + (this.subType == null ? "" : "/" + this.subType)
                + " @" + this.timestamp + "] " + this.summary + " " + this.eventDetails;
    }
}
