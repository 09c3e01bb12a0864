package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Told when a watched configuration file changed or went away; a listener implements either
 * {@link #onFileChanged} and {@link #reset}, or the refresh callbacks they lead to.
 */
public interface ConfigChangeListener {
    default void onFileChanged(String fileName, long oldCheckSum, long newCheckSum) {
        onPeriodicRefresh(fileName, oldCheckSum, newCheckSum);
    }

    default void reset(String fileName) {
        onRefreshRequest(fileName);
    }

    default void onPeriodicRefresh(String configPath, long oldCheckSum, long newCheckSum) {
    }

    default void onRefreshRequest(String configPath) {
    }
}
