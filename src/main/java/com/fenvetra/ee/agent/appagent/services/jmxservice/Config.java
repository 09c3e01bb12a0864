package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * Settings of the JMX service, set from its configuration properties.
 */
public final class Config {

    public static volatile boolean flowFlag;
    public static volatile boolean jmxEnabled = true;
    public static volatile boolean appServerEnabled = true;
    public static volatile boolean extendedMode;
    public static volatile boolean alternateMode;
    public static volatile boolean propertyLoggingEnabled;
    public static volatile boolean skipPatternQueries;
    public static volatile int metricLimit = 80;
    public static volatile int metricBatchSize = 100;
    public static volatile int collectionInterval = 60;
    public static volatile int pollIntervalSeconds = 60;
    public static volatile int startupDelay = 15;
    public static volatile int startupDelayInSeconds = 15;
    public static volatile int registrationDelay = 60;
    public static volatile int retryLimit = 5;
    public static volatile String serviceName = "JMXService";

    private Config() {
    }
}
