package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;

public interface IHotspotInterceptor {

    void methodStart(int fmid, int tid, BootHotspotData data);

    void methodEnd(int fmid, int tid, BootHotspotData data);
}
