package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.ThrowableSnapshot;

final class ThrowableText {

    private ThrowableText() {
    }

    static String describeMessage(ThrowableSnapshot e) {
        return e.getClassName();
    }

    static String describeType(ThrowableSnapshot e) {
        return e.getSimpleName();
    }
}
