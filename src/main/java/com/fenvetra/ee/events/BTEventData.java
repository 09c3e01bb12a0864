/*
 * Extends the agent event record with a set of long btIDs, filled one ID at a time through addBtID
 * (the six-argument constructor adds one) or replaced as a whole through setBtIDs. equals and
 * hashCode start from the superclass result and then add the set, so two events with identical
 * base fields still differ when their ID sets differ. A static initializer builds two text
 * fragments once, at class load. toString places the rendered ID set between those fragments and
 * appends the superclass text.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.collections.ObjectEquality;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@ProtoFile
public class BTEventData extends AgentEventData implements SingularitySerializable {
	/**
	 * Marked NotSerialized so the numbered-field serializer skips it, while it stays the Java
	 * serialization stream version.
	 */
	@NotSerialized
    private static final long serialVersionUID = 1L;
	
	@FieldNumber(2)
    private Set<Long> btIDs = new HashSet<>(1, 1);

    /**
     * Index 0 goes before and index 1 after the ID set in toString; assigned exactly once by the
     * static block below.
     */
    private static final String[] TEXTS;

    // Decodes the XOR-masked text fragments used by toString
    static {
        String[] texts = new String[2];
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles through five values by character position, so position 5 reuses the
            // key of position 0, position 6 that of position 1, and so on.
            switch (index % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes every use of this fragment share one canonical String instance.
        texts[0] = new String(chars).intern();
        // The second fragment runs through the same five-key cycle, starting again at position 0.
        char[] moreChars = "".toCharArray();
        for (int index = 0; index < moreChars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 76;
                    break;
            }
            moreChars[index] = (char) (moreChars[index] ^ key);
        }
        texts[1] = new String(moreChars).intern();
        // The static final field is published only after both slots are filled.
        TEXTS = texts;
    }
    
    public BTEventData() {
    	super();
    }

	public BTEventData(long time, NotificationSeverity sev, EventType type, Map<String,String> summaryMessage,
			String message, long btID) {
		super(time, sev, type, summaryMessage, message);
		// Goes through addBtID so the ID lands in the pre-sized set; the superclass constructor
		// has already run by this point.
		this.addBtID(btID);
	}

	/**
	 * Leaves the ID set empty, ready for later addBtID calls.
	 */
	public BTEventData(long time, NotificationSeverity sev, EventType type,Map<String,String> summaryMessage, String message) {
		super(time, sev, type,summaryMessage, message);
	}

	public void addBtID(long btID) {
		// Set semantics drop a repeated ID, so adding 7 twice leaves one entry.
		btIDs.add(btID);
	}
	
	public Set<Long> getBtIDs() {
        // Returns the live set, not a copy, so a caller's changes show up in this event's equals,
        // hashCode and toString.
        return btIDs;
    }

    public void setBtIDs(Set<Long> btIDs) {
        // Stores the caller's set by reference, so later addBtID calls also change the caller's
        // set.
        this.btIDs = btIDs;
    }
    
    @Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing exact classes means an instance of a subclass never equals a BTEventData.
		if ((o == null) || (getClass() != o.getClass())) return false;
		if (!super.equals(o)) {
			return false;
		}

		BTEventData that = (BTEventData) o;

		return ObjectEquality.areEqual(btIDs, that.btIDs);
		
	}

	@Override
	public int hashCode() {
		// Example: a superclass hash of 0 and a set hash of 5 give 37*(37*17+0)+5 = 23278.
		int result = 17;
		result = 37 * result + super.hashCode();
		result = 37 * result + CollectionUtil.hashCodeOf(btIDs);
		return result;
	}

	@Override
	public String toString() {
		// Order is fragment 0, IDs, fragment 1, then the inherited description.
		return new StringBuilder().append(TEXTS[0]).append(CollectionUtil.asString(btIDs)).append(TEXTS[1]).append(super.toString()).toString();
	}
	
}
