package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import java.io.File;
import java.io.FileFilter;

/**
 * What of the host node's runtime configuration is copied as the base of the started agents: all but the host
 * node's own directory and logs.
 */
class BaseRuntimeCopyFilter implements FileFilter {

    private final MultiAgentManagerService service;
    private final String baseNodeName;

    BaseRuntimeCopyFilter(MultiAgentManagerService service, String baseNodeName) {
        this.service = service;
        this.baseNodeName = baseNodeName;
    }

    public boolean accept(File file) {
        if (file.isDirectory()) {
            return !file.getName().equals(baseNodeName) && !FakeInstallCopyFilter.LOGS_DIR.equals(file.getName())
                    && !file.equals(service.multiAgentRuntimeDir);
        }
        return !file.getName().endsWith(".log");
    }
}
