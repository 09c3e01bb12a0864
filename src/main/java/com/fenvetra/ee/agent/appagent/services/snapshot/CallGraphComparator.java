package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.Comparator;

/**
 * Orders snapshot candidates so that the slowest, those with the most hotspots first, are persisted first.
 */
class CallGraphComparator implements Comparator<Candidate> {

    CallGraphComparator(AccessMarker marker) {
    }

    public int compare(Candidate first, Candidate second) {
        int byTime = Long.compare(second.getTimeTaken(), first.getTimeTaken());
        return byTime != 0 ? byTime : Integer.compare(second.getHotspotCount(), first.getHotspotCount());
    }
}
