package com.fenvetra.ee.agent.appagent.kernel.classloader;

import java.security.ProtectionDomain;

final class GeneratedClassData {
    private final byte[] bytes;
    private final ProtectionDomain protectionDomain;

    GeneratedClassData(byte[] bytes, ProtectionDomain protectionDomain) {
        this.bytes = bytes;
        this.protectionDomain = protectionDomain;
    }

    byte[] getBytes() {
        return bytes;
    }

    ProtectionDomain getProtectionDomain() {
        return protectionDomain;
    }
}
