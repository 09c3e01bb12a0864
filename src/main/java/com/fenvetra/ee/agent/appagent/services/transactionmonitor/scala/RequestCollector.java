package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.CookieEntry;

/**
 * Wraps a Play cookie into a cookie entry named after it.
 */
final class RequestCollector implements ServiceInterceptor<Object, CookieEntry> {

    public CookieEntry convert(Object cookie) {
        String name = TransactionMonitorHelper.readStringFieldOf(TransactionMonitorHelper.getLogger(), cookie, "name");
        return name == null ? null : new CookieEntry(name, cookie);
    }
}
