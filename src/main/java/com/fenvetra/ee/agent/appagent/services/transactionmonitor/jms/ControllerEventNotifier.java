package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * Tells the snapshot service, once the JMS interceptors are in place, that the message handler methods they
 * instrument are JMS message listener calls, so that call graphs show them as such.
 */
class ControllerEventNotifier {
    private final SnapshotContext snapshot;

    ControllerEventNotifier(SnapshotContext snapshot) {
        this.snapshot = snapshot;
    }

    void send() {
        snapshot.registerCallType(JmsTransactionMonitorService.messageHandlerName, CallType.JMS_MESSAGE_LISTENER,
                JmsTransactionMonitorService.messageHandlerName);
        snapshot.registerCallType(JmsTransactionMonitorService.primaryHookName, CallType.JMS_MESSAGE_LISTENER,
                JmsTransactionMonitorService.primaryHookName);
        snapshot.registerCallType(JmsTransactionMonitorService.secondaryHookName, CallType.JMS_MESSAGE_LISTENER,
                JmsTransactionMonitorService.secondaryHookName);
    }
}
