/*
 * Builds an agent-internal error entry for a bounded collection that has gone past its bound, from
 * an ErrorSource. The constructor computes two strings once. The title is a message-table entry
 * plus the source name, and the detail is chosen by the source's BoundsPolicy. Every getter then
 * returns one of those two fixed strings. matches compares against the source's toString, and
 * getKey pairs this entry with its source.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.AbstractErrorEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorType;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

/**
 * Reports a bounded collection's exceeding the bound.
 */
class BoundsViolationError extends AbstractErrorEntry {

    private final String title;
    private final String detail;

    ErrorSource source;

    BoundsViolationError(ErrorSource source) {
        super(source);
        this.source = source;
        BoundsPolicy boundsPolicy = source.getBoundsPolicy();
        title = messages[0] + source.getName();
        detail = buildDetails(boundsPolicy, source);
    }

    /**
     * WARN_IF_BOUND_EXCEEDED selects messages[3]; any other policy, null included, selects
     * messages[2]. Both are followed by messages[1] and source.toString().
     */
    private static String buildDetails(BoundsPolicy boundsPolicy, ErrorSource source) {
        StringBuilder sb = new StringBuilder();
        if (boundsPolicy == BoundsPolicy.WARN_IF_BOUND_EXCEEDED) {
            sb.append(messages[3]);
        } else {
            sb.append(messages[2]);
        }


        sb.append(messages[1] + source);
        return sb.toString();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public ErrorType getErrorType() {
        return ErrorType.AGENT_INTERNAL_ERROR;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
	public boolean matches(String srcName) {
		// Compares with toString, not getName as the title does; a null srcName gives false.
		return source.toString().equals(srcName);
	}

	/**
     * {@inheritDoc}.
     */
    @Override
    public String getTitle() {
        return title;
    }


    /**
     * {@inheritDoc}.
     */
    @Override
    public String getSummary() {
        return detail;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public ErrorKey getKey() {
        // Builds a new key object on every call.
        return new BoundsErrorRecord(this, source);
    }

    @Override
    public String getIdentifier() {
		// Identifier, location and source name all return the same title string.
		return title;
	}

    @Override
    public String getDetail() {
		return detail;
	}

    @Override
    public String getLocation() {
		return title;
	}

    @Override
    public String getSourceName() {
		return title;
	}

    /**
     * Decodes an encoded string
     * @param s the encoded string
     * @return the decoded string
     */
    private static String decodeString(String s) {
        // Each char is XORed with a mask that cycles through five values by position (i % 5).
        // Applying the same pass twice restores the input.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 7;
                    break;
                case 1:
                    mask = 123;
                    break;
                case 2:
                    mask = 119;
                    break;
                case 3:
                    mask = 33;
                    break;
                default:
                    mask = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    // string table
    private static final String[] messages;
	static {
        // Filled once at class initialization; buildDetails and the constructor read entries 0 to
        // 3, so the array needs at least four.
        messages = new String[]{
            	decodeString(""),
            	decodeString(""),
            	decodeString(""),
        		decodeString(""),
        };
	}
}
