package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import java.io.File;
import java.io.FileFilter;

/**
 * What of the host agent's install directory is copied to the started agents' install directory: all but the
 * logs, lock files and the multi-agent runtime directory.
 */
class FakeInstallCopyFilter implements FileFilter {

    static final String LOGS_DIR = "logs";

    private final MultiAgentManagerService service;

    FakeInstallCopyFilter(MultiAgentManagerService service) {
        this.service = service;
    }

    public boolean accept(File file) {
        String name = file.getName();
        if (file.isDirectory()) {
            return !LOGS_DIR.equals(name) && !file.equals(service.multiAgentRuntimeDir);
        }
        return !name.endsWith(".log") && !name.endsWith(".lck");
    }
}
