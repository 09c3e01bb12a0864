package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.web;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

public class WebMatchRule extends ServletMatchRule {
    private static final long serialVersionUID = 1L;
}
