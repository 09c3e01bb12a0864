package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.config.xml.AgentConfiguration;

public interface RegistrationCompleteListener {
    void onRegistrationComplete(AgentConfiguration configuration);
}
