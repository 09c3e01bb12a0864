package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletEntryPointDetector;

/**
 * Finds and names the business transactions of the requests that a Scala HTTP server receives; they are
 * detected as servlet-style HTTP requests.
 */
public class StateRecorder extends ServletEntryPointDetector {

    public StateRecorder(AgentContext agentContext) {
        super(agentContext);
    }
}
