package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

public abstract class AbstractConfigManager implements IConfigManager {
}
