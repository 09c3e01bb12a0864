package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Map;

/**
 * Gives the name and value pairs that are added to the agent's reports.
 */
public interface IReportHelper {
    Map<String, String> getNameValues();
}
