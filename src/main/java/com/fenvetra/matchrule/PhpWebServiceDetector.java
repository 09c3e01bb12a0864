package com.fenvetra.matchrule;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.normal.PHPNormalMatchRule;

public class PhpWebServiceDetector extends BaseMatchPointRule {
    static final String RULE_TYPE = "php-web-service";

    @Override
    public String getType() {
        return RULE_TYPE;
    }

    @Override
    protected ServletMatchRule createRule() {
        return new PHPNormalMatchRule();
    }
}
