package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.nodeJS.web;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

public class NodeJSWebMatchRule extends ServletMatchRule {
    private static final long serialVersionUID = 1L;
}
