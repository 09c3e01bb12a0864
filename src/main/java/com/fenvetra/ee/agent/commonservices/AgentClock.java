package com.fenvetra.ee.agent.commonservices;

/**
 * The agent's clock: local time corrected by the controller clock skew.
 */
public class AgentClock extends ClockService {

}
