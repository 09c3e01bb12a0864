package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public enum BusinessTransactionType {
    SERVLET,
    HTTP,
    WEB,
    EJB,
    JMS,
    POJO,
    SPRING_BEAN,
    PYTHON_WEB,
    PHP_WEB,
    PHP_MVC,
    PHP_DRUPAL,
    PHP_WORDPRESS,
    PHP_WEB_SERVICE
}
