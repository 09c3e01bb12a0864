package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;

public class HostResolver implements Runnable {
    private final AgentLogger logger;
    private final ResolverSettings settings;
    private final String primaryDir;
    private final String secondaryDir;
    private ResolutionResult result;
    private boolean successful;

    public HostResolver(AgentLogger logger, ResolverSettings settings, String primaryDir, String secondaryDir) {
        this.logger = logger;
        this.settings = settings;
        this.primaryDir = primaryDir;
        this.secondaryDir = secondaryDir;
    }

    public void run() {
        String hostName = settings == null ? null : settings.getUniqueHostId();
        String directory = null;
        if (isUsable(primaryDir)) {
            directory = primaryDir;
        } else if (isUsable(secondaryDir)) {
            directory = secondaryDir;
        } else {
            logger.warn("No writable runtime directory among " + primaryDir + " and " + secondaryDir);
        }
        successful = directory != null;
        result = new ResolutionResult(directory, hostName);
    }

    private static boolean isUsable(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        return dir.isDirectory() && dir.canWrite();
    }

    public boolean isSuccessful() {
        return successful;
    }

    public ResolutionResult getResult() {
        return result;
    }
}
