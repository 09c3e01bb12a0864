package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;

public interface ConfigurationContext {
    ReregisterNodeTicket getReregisterTicket();

    boolean isReregisterRequired();

    void setReregistering(boolean reregistering);
}
