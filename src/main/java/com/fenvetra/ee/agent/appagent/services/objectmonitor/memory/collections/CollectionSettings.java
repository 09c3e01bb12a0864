package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

final class CollectionSettings {

    static boolean debug;

    private CollectionSettings() {
    }
}
