package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import java.util.Comparator;

/**
 * Orders transport header names the way HTTP compares them: without regard to case.
 */
class HeaderKeyComparator implements Comparator<String> {

    HeaderKeyComparator(SynapseCorrelationInterceptor owner) {
    }

    public int compare(String first, String second) {
        return first.compareToIgnoreCase(second);
    }
}
