package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public enum TransactionExitPointType {
    HTTP,
    WEB_SERVICE,
    JDBC,
    DB,
    JMS,
    MQ,
    RMI,
    CACHE,
    CASSANDRA,
    RABBITMQ,
    THRIFT,
    WEBSOCKET,
    NETWORK,
    ESB,
    CUSTOM,
    CUSTOM_ASYNC,
    ADODOTNET,
    WCF,
    DOTNETRemoting,
    DOTNETMessaging
}
