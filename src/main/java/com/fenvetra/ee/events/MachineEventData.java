/*
 * Agent event tied to one machine by a long machineID, serialized as field number 2. It can be
 * built from a plain message string, or from an EventMessage that the shared formatter first turns
 * into that string. equals and hashCode extend the superclass result with machineID and, when this
 * event has one, its sub type. A static initializer fills three text fragments once. toString uses
 * them to label the optional sub type and the machine ID ahead of the superclass text.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.HashUtil;

import java.util.Map;

@ProtoFile
public class MachineEventData extends AgentEventData implements SingularitySerializable {
    @NotSerialized
    private static final long serialVersionUID = 1L;

    @FieldNumber(2)
    private long machineID;

    /**
     * Slot 0 labels the sub type, slot 2 labels the machine ID, and slot 1 closes either section.
     */
    private static final String[] TEXTS;

    // Decodes the XOR-masked text fragments used by toString
    static {
        String[] texts = new String[3];
        // All three slots use the same five-key cycle keyed on each character's position.
        for (int slot = 0; slot < 3; slot++) {
            char[] chars = "".toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 68;
                        break;
                    case 1:
                        key = 109;
                        break;
                    case 2:
                        key = 107;
                        break;
                    case 3:
                        key = 47;
                        break;
                    default:
                        key = 10;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
            }
            texts[slot] = new String(chars).intern();
        }
        TEXTS = texts;
    }

    public MachineEventData() {
        super();
    }

    public MachineEventData(long time, NotificationSeverity sev, EventType type, Map<String, String> summaryMessage, String message, long machineID) {
        super(time, sev, type, summaryMessage, message);
        this.machineID = machineID;
    }

    @SuppressWarnings("PMD")
    public MachineEventData(long time, NotificationSeverity severity, EventType type, Map<String, String> summaryMessage, EventMessage message, long machineID) {
        // Formats the structured message up front, then delegates so both constructors finish on
        // the string-based path.
        this(time,
                severity,
                type,
                summaryMessage,
                EventMessageFormatter.getInstance().format(message),
                machineID);
    }

    public long getMachineID() {
        return machineID;
    }

    public void setMachineID(long machineID) {
        this.machineID = machineID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o == null) || (getClass() != o.getClass()))
            return false;
        if (!super.equals(o)) {
            return false;
        }

        MachineEventData that = (MachineEventData) o;
        // The sub type comparison runs only when this event has a sub type; with a null sub type
        // the check is skipped and machineID decides.
        if (getSubType() != null && !getSubType().equals(that.getSubType())) {
            return false;
        }

        return machineID == that.machineID;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + super.hashCode();
        result = 37 * result + HashUtil.hash(machineID);
        // A null sub type adds nothing, so the result is then just the superclass hash folded with
        // machineID.
        if (getSubType() != null)
            result = 37 * result + getSubType().hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (getSubType() != null)
            sb.append(TEXTS[0]).append(getSubType()).append(TEXTS[1]);
        // The machine section is always written, after the optional sub type section.
        sb.append(TEXTS[2]).append(machineID).append(TEXTS[1]);
        return sb.toString() + super.toString();
    }

}
