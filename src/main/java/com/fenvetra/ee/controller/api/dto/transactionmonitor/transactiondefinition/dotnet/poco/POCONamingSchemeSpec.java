package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.poco;

class POCONamingSchemeSpec {
    final String name;

    POCONamingSchemeSpec(String name) {
        this.name = name;
    }
}
