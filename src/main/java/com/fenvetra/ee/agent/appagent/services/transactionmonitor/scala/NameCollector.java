package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * Reads the name, the first member, of a Scala name/value pair.
 */
final class NameCollector implements ServiceInterceptor<Object, String> {

    public String convert(Object pair) {
        return TransactionMonitorHelper.readStringFieldOf(TransactionMonitorHelper.getLogger(), pair, "_1");
    }
}
