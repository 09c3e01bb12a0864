package com.fenvetra.ee.agent.resolver;

public class ResolutionResult {
    private final String directoryOverride;
    private final String hostName;

    public ResolutionResult(String directoryOverride, String hostName) {
        this.directoryOverride = directoryOverride;
        this.hostName = hostName;
    }

    public String getDirectoryOverride() {
        return directoryOverride;
    }

    public String getHostName() {
        return hostName;
    }
}
