package com.fenvetra.ee.agent.commonservices.metricgeneration;

import java.util.Observer;

/**
 * Observes metric generation notifications, such as {@link MetricGenerationSignals#REFRESH_REQUESTED}.
 */
@SuppressWarnings("deprecation")
public interface MetricGenerationObserver extends Observer {
}
