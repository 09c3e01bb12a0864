package com.fenvetra.ee.agent.appagent.kernel.selfservice;

final class AppServerTypeSource {
    static final AppServerTypeSource[] SOURCES = {new AppServerTypeSource(new JBossAppServerDetector())};

    private final AppServerDetector detector;

    private AppServerTypeSource(AppServerDetector detector) {
        this.detector = detector;
    }

    AppServerTypeBasedOnMainClass detect() {
        try {
            return detector.detectAppServer();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
