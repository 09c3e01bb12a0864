/*
 * Observer that, on any notification, copies the current snapshot settings into BootHotspotData
 * and logs them through HotspotSnapshotController.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.Observable;
import java.util.Observer;

final class ConfigChangeObserver implements Observer
{
    public void update(Observable o, Object arg)
    {
        HotspotSnapshotController.logSettings();
    }
}
