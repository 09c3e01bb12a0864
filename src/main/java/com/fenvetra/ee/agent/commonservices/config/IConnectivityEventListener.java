package com.fenvetra.ee.agent.commonservices.config;

public interface IConnectivityEventListener {

    enum Event {
        CONNECTED,
        DISCONNECTED
    }

    void onConnectivityEvent(Event event);
}
