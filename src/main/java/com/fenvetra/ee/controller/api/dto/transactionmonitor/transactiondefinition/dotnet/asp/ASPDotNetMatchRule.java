package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.asp;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

public class ASPDotNetMatchRule extends ServletMatchRule {
    private static final long serialVersionUID = 1L;
}
