package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import java.util.Collections;
import java.util.List;

final class StringListSorter {

    private StringListSorter() {
    }

    static void sort(List<String> values) {
        Collections.sort(values);
    }
}
