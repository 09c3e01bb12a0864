package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

public final class JMSPropertyTypeHelper {
    private JMSPropertyTypeHelper() {
    }

    public static String getTypeName(JMSPropertyType type) {
        String name = type.name();
        return name.charAt(0) + name.substring(1).toLowerCase();
    }
}
