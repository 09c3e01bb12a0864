package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.StackTraceFormatter;

final class ControllerEventNotifier {

    private ControllerEventNotifier() {
    }

    static void setMaxFramesInRootCause(int maxFrames) {
        if (maxFrames > 0) {
            StackTraceFormatter.getInstance().setMaxDepth(maxFrames);
        }
    }
}
