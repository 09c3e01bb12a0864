package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The reporting sink of the legacy transaction monitor (the legacy facade demarcator).
 */
public class LegacyReportingSink extends ReportingSink {
}
