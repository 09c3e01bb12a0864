package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

class TransactionMatchConfigServiceTest {

    @Test
    void includeOrExcludeChangeBeforeAnyDefinitionsIsTakenWithoutError() {
        // the include and exclude property keys are blank at run time, as is the key passed here
        TransactionMatchConfigService service = new TransactionMatchConfigService();
        assertDoesNotThrow(() -> service.servicePropertyChanged("", "", "com.shop"));
    }
}
