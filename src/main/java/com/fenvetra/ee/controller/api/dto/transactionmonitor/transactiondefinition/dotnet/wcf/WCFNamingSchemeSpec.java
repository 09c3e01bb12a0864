package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.wcf;

class WCFNamingSchemeSpec {
    final String name;

    WCFNamingSchemeSpec(String name) {
        this.name = name;
    }
}
