package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The reporting sink of the experimental transaction monitor (the facade demarcator).
 */
public class ExperimentalReportingSink extends ReportingSink {
}
