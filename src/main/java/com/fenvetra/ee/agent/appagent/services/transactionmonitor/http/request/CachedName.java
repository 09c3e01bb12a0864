package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

class CachedName {
    volatile String value;
}
