package com.fenvetra.matchrule;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.asp.ASPDotNetMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

public class AspRuleStateHolder extends BaseMatchPointRule {
    public static int toggleCount = 0;
    static final String RULE_TYPE = "asp-dotnet";

    @Override
    public String getType() {
        return RULE_TYPE;
    }

    @Override
    protected ServletMatchRule createRule() {
        return new ASPDotNetMatchRule();
    }
}
