/*
 * Holds a list of TransientEventData sessions to attach to a response. The list is replaced as a
 * whole through the setter, and the getter falls back to CollectionUtil's empty list when none was
 * set.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.List;

public class ResponsePiggyBackObject implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    /**
     * Stays null until setTransientOperationSessions is called; the getter handles that case.
     */
    private List<TransientEventData> sessions;

    public void setTransientOperationSessions(List<TransientEventData> sessions) {
        this.sessions = sessions;
    }

    public List<TransientEventData> getTransientOperationSessions() {
        // A list that was never set, or set to null, reads as CollectionUtil's empty list instead
        // of null.
        if (sessions == null) {
            return CollectionUtil.emptyList();
        }
        return sessions;
    }
}
