package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.normal;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

public class PHPNormalMatchRule extends ServletMatchRule {
    private static final long serialVersionUID = 1L;
}
