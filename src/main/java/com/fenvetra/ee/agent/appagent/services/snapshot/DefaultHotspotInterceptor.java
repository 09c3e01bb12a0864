package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

/**
 * Records the begin and end of hotspot method calls in the hotspot data of the calling thread.
 */
public class DefaultHotspotInterceptor extends AFastMethodInterceptor implements IHotspotInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    public String getName() {
        return "DefaultHotspotInterceptor";
    }

    public String getDescription() {
        return "Records hotspot method calls for snapshots";
    }

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    public void methodStart(int fmid, int tid, BootHotspotData data) {
        if (data != null) {
            data.methodStart(fmid);
        }
    }

    public void methodEnd(int fmid, int tid, BootHotspotData data) {
        if (data != null) {
            data.methodEnd(fmid);
        }
    }

    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
                                int transformationId) {
        HotspotTracker tracker = HotspotSnapshotManager.getTracker();
        if (tracker == null || !tracker.isTracking()) {
            return null;
        }
        BootHotspotData data = tracker.getBootHotspotData();
        methodStart(transformationId, 0, data);
        return data;
    }

    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
                            Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
        if (state instanceof BootHotspotData) {
            methodEnd(transformationId, 0, (BootHotspotData) state);
        }
    }
}
