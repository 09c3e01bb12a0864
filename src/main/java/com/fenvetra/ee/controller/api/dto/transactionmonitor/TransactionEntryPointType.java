package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public enum TransactionEntryPointType {
    SERVLET,
    WEB,
    WEB_SERVICE,
    EJB,
    JMS,
    POJO,
    SPRING_BEAN,
    STRUTS_ACTION,
    BINARY_REMOTING,
    ASP_DOTNET,
    DOTNET_JMS,
    POCO,
    PHP_WEB,
    PHP_MVC,
    PHP_DRUPAL,
    PHP_WORDPRESS,
    PHP_WEB_SERVICE,
    PYTHON_WEB
}
