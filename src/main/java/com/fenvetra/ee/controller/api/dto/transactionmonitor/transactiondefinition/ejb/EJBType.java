package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb;

public enum EJBType {
    SESSION,
    ENTITY,
    MESSAGE;

    public static boolean stateFlag;
}
