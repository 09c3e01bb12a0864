package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Groups the exit point types into the switch cases {@link ExitCallConfig}
 * handles, by ordinal of {@link TransactionExitPointType}:
 * <pre>
 *  1, 2   web      HTTP, WEB_SERVICE
 *  3      cache    CACHE
 *  4, 5, 7 queue   MQ, RABBITMQ, DOTNETMessaging
 *  6      queue, enable only: ESB
 *  8      rpc      RMI, THRIFT, DOTNETRemoting, WCF
 *  9, 10  jdbc     JDBC, DB (and CASSANDRA, ADODOTNET as DB)
 * 11      jms      JMS
 * 12      mail / network: NETWORK, WEBSOCKET
 * 13      custom   CUSTOM, CUSTOM_ASYNC
 *  0      none
 * </pre>
 * The grouping is derived from the cases' handling in {@link ExitCallConfig}.
 */
final class ExitPointTypeSwitchMap {

    static final int[] caseIndex = new int[TransactionExitPointType.values().length];

    static {
        set(TransactionExitPointType.HTTP, 1);
        set(TransactionExitPointType.WEB_SERVICE, 2);
        set(TransactionExitPointType.CACHE, 3);
        set(TransactionExitPointType.MQ, 4);
        set(TransactionExitPointType.RABBITMQ, 5);
        set(TransactionExitPointType.ESB, 6);
        set(TransactionExitPointType.DOTNETMessaging, 7);
        set(TransactionExitPointType.RMI, 8);
        set(TransactionExitPointType.THRIFT, 8);
        set(TransactionExitPointType.DOTNETRemoting, 8);
        set(TransactionExitPointType.WCF, 8);
        set(TransactionExitPointType.JDBC, 9);
        set(TransactionExitPointType.DB, 10);
        set(TransactionExitPointType.CASSANDRA, 10);
        set(TransactionExitPointType.ADODOTNET, 10);
        set(TransactionExitPointType.JMS, 11);
        set(TransactionExitPointType.NETWORK, 12);
        set(TransactionExitPointType.WEBSOCKET, 12);
        set(TransactionExitPointType.CUSTOM, 13);
        set(TransactionExitPointType.CUSTOM_ASYNC, 13);
    }

    private static void set(TransactionExitPointType type, int index) {
        caseIndex[type.ordinal()] = index;
    }

    private ExitPointTypeSwitchMap() {
    }
}
