/*
 * Stand-in for the metrics service, for runs and tests on this machine (see
 * AndroidMetricsFactoryImpl).
 */
package com.amazon.client.metrics;

public interface MetricsFactory {

    MetricEvent createMetricEvent(String domain, String source);

    void record(MetricEvent event);
}
