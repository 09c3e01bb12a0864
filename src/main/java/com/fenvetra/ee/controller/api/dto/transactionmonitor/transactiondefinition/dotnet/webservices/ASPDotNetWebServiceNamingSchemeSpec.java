package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.webservices;

class ASPDotNetWebServiceNamingSchemeSpec {
    final String name;

    ASPDotNetWebServiceNamingSchemeSpec(String name) {
        this.name = name;
    }
}
