package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

class JmsNamingSchemeEntry {
    final String name;
    final String[] lookupNames;

    JmsNamingSchemeEntry(String name) {
        this(name, new String[0]);
    }

    JmsNamingSchemeEntry(String name, String[] lookupNames) {
        this.name = name;
        this.lookupNames = lookupNames;
    }
}
