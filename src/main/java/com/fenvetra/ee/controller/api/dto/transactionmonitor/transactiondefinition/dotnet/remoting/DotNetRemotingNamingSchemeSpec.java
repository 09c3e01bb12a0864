package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.remoting;

class DotNetRemotingNamingSchemeSpec {
    final String name;

    DotNetRemotingNamingSchemeSpec(String name) {
        this.name = name;
    }
}
