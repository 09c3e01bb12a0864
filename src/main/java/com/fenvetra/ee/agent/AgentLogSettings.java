package com.fenvetra.ee.agent;

import com.fenvetra.ee.agent.util.scrub.Scrubber;
import com.fenvetra.ee.util.logging.AgentLogger;

public class AgentLogSettings {
    private static volatile Scrubber scrubber;

    public static void setScrubber(AgentLogger logger, Scrubber newScrubber) {
        scrubber = newScrubber;
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("Log scrubber set: " + newScrubber);
        }
    }
}
