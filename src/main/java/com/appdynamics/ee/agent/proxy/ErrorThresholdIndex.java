package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

final class ErrorThresholdIndex {
    static final int[] caseIndex = new int[PHPAgentProtobufs.ErrorConfig.PythonErrorThreshold.values().length];

    static {
        caseIndex[PHPAgentProtobufs.ErrorConfig.PythonErrorThreshold.CRITICAL.ordinal()] = 1;
        caseIndex[PHPAgentProtobufs.ErrorConfig.PythonErrorThreshold.ERROR.ordinal()] = 2;
        caseIndex[PHPAgentProtobufs.ErrorConfig.PythonErrorThreshold.WARNING.ordinal()] = 3;
        caseIndex[PHPAgentProtobufs.ErrorConfig.PythonErrorThreshold.INFO.ordinal()] = 4;
    }

    private ErrorThresholdIndex() {
    }
}
