package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the readable hotspot files in the snapshot directory that belong to this component.
 */
class SnapshotFileFilter implements FileFilter {

    private final SnapshotConfigLoader loader;
    private final String targetFileName;

    SnapshotFileFilter(SnapshotConfigLoader loader, String targetFileName) {
        this.loader = loader;
        this.targetFileName = targetFileName;
    }

    public boolean accept(File file) {
        return file.isFile() && file.canRead() && targetFileName != null && file.getName().startsWith(targetFileName);
    }
}
