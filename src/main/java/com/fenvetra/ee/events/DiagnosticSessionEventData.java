/*
 * Agent event that carries an array of long IDs, serialized as field number 2. The full
 * constructor passes an empty summary map to the superclass. It then sets session details through
 * inherited setters (end time, guid, sub type, triggered entity) and finally stores the array. The
 * class declares no equals, hashCode or toString of its own.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionUtil;

@ProtoFile
public class DiagnosticSessionEventData extends AgentEventData implements SingularitySerializable {
	@NotSerialized
    private static final long serialVersionUID = 1L;

	@FieldNumber(2)
    private long[] businessTransactionIds;

    public DiagnosticSessionEventData() {
        super();
    }

    public DiagnosticSessionEventData(long time, NotificationSeverity sev, EventType type, String message,
                                      long[] businessTransactionIds, long startTime, String guid, String subType,
                                      EntityDefinition triggeredOnEntity) {
        // The summary map is always empty for this event type; only the plain message text is
        // passed through.
        super(time, sev, type, CollectionUtil.<String, String>emptyMap(), message);
        this.setEndTime(startTime);
        this.setGuid(guid);
        this.setSubType(subType);
        this.setTriggeredEntity(triggeredOnEntity);
        // The array is kept by reference, and the getter hands back that same array, so callers
        // share its contents.
        this.businessTransactionIds = businessTransactionIds;
    }

    public long[] getBusinessTransactionIds() {
        return businessTransactionIds;
    }

    public void setBusinessTransactionIds(long[] businessTransactionIds) {
        this.businessTransactionIds = businessTransactionIds;
    }
}
