package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;

final class PendingEntry {
    final ApplicationDiagnosticData diagnosticData;
    final int index;

    PendingEntry(ApplicationDiagnosticData diagnosticData, int index) {
        this.diagnosticData = diagnosticData;
        this.index = index;
    }
}
