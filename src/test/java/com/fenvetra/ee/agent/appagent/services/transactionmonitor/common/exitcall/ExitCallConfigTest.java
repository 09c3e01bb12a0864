package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.junit.jupiter.api.Test;

import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ExitCallConfigTest {

    @Test
    void httpRuleEnablesTheDatabaseExitType() {
        ExitCallConfig config = new ExitCallConfig(new HashMap<String, String>(),
            new ExitCallHandler[TransactionExitPointType.values().length]);

        config.servicePropertyChanged("transactionmonitor", ExitCallConfig.httpKey, "DB.enabled");

        assertTrue(config.isExitEnabled(TransactionExitPointType.DB));
    }
}
