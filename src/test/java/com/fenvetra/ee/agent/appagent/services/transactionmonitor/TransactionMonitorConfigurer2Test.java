package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

class TransactionMonitorConfigurer2Test {

    @Test
    void includeOrExcludeChangeBeforeAnyDefinitionsIsTakenWithoutError() {
        // the include and exclude property keys are blank at run time, as is the key passed here
        TransactionMonitorConfigurer2 configurer = new TransactionMonitorConfigurer2();
        assertDoesNotThrow(() -> configurer.servicePropertyChanged("", "", "com.shop"));
    }
}
