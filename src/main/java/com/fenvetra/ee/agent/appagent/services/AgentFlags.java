package com.fenvetra.ee.agent.appagent.services;

/**
 * Names the samples that a sample collector gathers.
 */
class AgentFlags {

    final String label;

    AgentFlags(String label) {
        this.label = label;
    }
}
