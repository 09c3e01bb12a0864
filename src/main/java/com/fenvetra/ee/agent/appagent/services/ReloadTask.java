package com.fenvetra.ee.agent.appagent.services;

/**
 * Periodically asks the instrumentation configuration loader to reload its file.
 */
class ReloadTask implements Runnable {

    private final InstrumentationConfigLoader loader;

    ReloadTask(InstrumentationConfigLoader loader, InstrumentationConfigLoaderAccess access) {
        this.loader = loader;
    }

    public void run() {
        try {
            loader.scheduleReload();
        } catch (RuntimeException e) {
            InstrumentationConfigLoader.logger.warn("Instrumentation configuration reload failed", e);
        }
    }
}
