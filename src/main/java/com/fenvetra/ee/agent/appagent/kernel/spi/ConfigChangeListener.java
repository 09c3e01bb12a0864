package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface ConfigChangeListener {
    void onFileChanged(String fileName, long oldCheckSum, long newCheckSum);

    void reset(String fileName);
}
