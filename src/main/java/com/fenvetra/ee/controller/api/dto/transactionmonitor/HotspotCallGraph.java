package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import java.util.HashMap;
import java.util.Map;

public class HotspotCallGraph implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private int[] hotspotIds;
    private int[] startTimes;
    private int[] endTimes;
    private int dataSize;
    private SnapshotExitCall[] exitCalls;

    public int[] getStartTimes() {
        return this.startTimes;
    }

    public int[] getEndTimes() {
        return this.endTimes;
    }

    private final Map<Integer, ResolvedCall> transformationIdDetails = new HashMap<Integer, ResolvedCall>();

    public HotspotCallGraph(int[] hotspotIds, int[] startTimes, int[] endTimes, int dataSize, SnapshotExitCall[] exitCalls) {
        this.hotspotIds = hotspotIds;
        this.startTimes = startTimes;
        this.endTimes = endTimes;
        this.dataSize = dataSize;
        this.exitCalls = exitCalls;
    }

    public Map<Integer, ResolvedCall> getTransformationIdDetails() {
        return this.transformationIdDetails;
    }

    public void addTransformationIdInfo(int transformationId, String className, String methodName, ResolvedCall call) {
        if (call == null) {
            call = ResolvedCalls.create(methodName, "", className, null);
        }
        this.transformationIdDetails.put(transformationId, call);
    }
}
