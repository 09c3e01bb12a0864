/*
 * Custom exit point monitor whose exit point name comes from the transaction monitor's current
 * custom exit point call when there is one, and from the superclass otherwise. Its name and
 * description are decoded once in the static block, and its interceptor id is the ordinal of
 * CustomOOTBExitPointInterceptor in FastInterceptorClassRegistry.Id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class OotbCustomExitPointInterceptor extends CustomExitPointMonitor {

    private static final String name;
    private static final String description;
    private static final int interceptorId;

    @Override
    public String getExitPointName() {
        // A null result passes the cast and selects the superclass name. Any other
        // non-CustomExitPointCall object throws ClassCastException here.
        final CustomExitPointCall customExitPointCall = (CustomExitPointCall) TransactionMonitorService.getTransactionMonitor().getCustomExitPointCall();
        if (customExitPointCall != null) {
            return customExitPointCall.getEndpointName();
        } else {
            return super.getExitPointName();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public int getPriority() {
        return 6001;
    }

    static {
        // Each literal is decoded in place by XOR with a key chosen by index modulo 5, and both
        // fields use the same key. Description is assigned before name.
        char[] _temp;
        _temp = "".toCharArray();
        for (int i = 0, length = _temp.length; i < length; i++) {
            _temp[i] = (char) (_temp[i] ^ (i % 5 == 0 ? 0x39 : (i % 5 == 1 ? 0x10 : (i % 5 == 2 ? 0x26 : (i % 5 == 3 ? 0x79 : 0x68)))));
        }
        description = new String(_temp).intern();
        _temp = "".toCharArray();
        for (int i = 0, length = _temp.length; i < length; i++) {
            _temp[i] = (char) (_temp[i] ^ (i % 5 == 0 ? 0x39 : (i % 5 == 1 ? 0x10 : (i % 5 == 2 ? 0x26 : (i % 5 == 3 ? 0x79 : 0x68)))));
        }

        name = new String(_temp).intern();
        interceptorId = FastInterceptorClassRegistry.Id.CustomOOTBExitPointInterceptor.ordinal();
    }
}
