package com.amazon.certsync.metrics;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;

/**
 * Manages metrics creation and recording in SecuritySyncClient.
 */
public class MetricsManager {
    /**
     * Default source for events built without one. DOMAIN is shared by every event this class
     * creates.
     */
    private static final String SOURCE = "CertSyncClientMetrics";
    private static final String DOMAIN = "CertSyncClient";
    private static final String TAG = MetricsManager.class.getSimpleName();

    /**
     * Creates a {@link MetricsFactory} that is good for most metrics reporting.
     *
     * @param context The application context
     * @return a MetricsFactory for recording metrics.
     */
    private static MetricsFactory newMetricsFactory(Context context) {
        // Looked up on each create and record call rather than held in a field.
        return AndroidMetricsFactoryImpl.getInstance(context);
    }

    /**
     * Creates a {@link MetricEvent} that can be used to record metrics.
     *
     * @param context The application context
     * @return a MetricEvent to add additional counters or timers to before recording.
     */
    public static MetricEvent createMetricEvent(Context context) {
        return createMetricEvent(context, SOURCE);
    }

    /**
     * Creates a {@link MetricEvent} that can be used to record metrics.
     *
     * @param context The application context
     * @param source  The source associated with the metric
     * @return a MetricEvent to add additional counters or timers to before recording.
     */
    public static MetricEvent createMetricEvent(Context context, String source) {
        MetricsFactory metricsFactory = newMetricsFactory(context);
        return metricsFactory.createMetricEvent(DOMAIN, source);
    }

    /**
     * Records (and emits) a single counter metric to the metrics server with the default source.
     *
     * @param context    The application context
     * @param counterKey The key to assign to the counter.
     */
    public static void recordCounterMetric(Context context, String counterKey) {
        recordCounterMetric(context, SOURCE, counterKey);
    }

    /**
     * Records (and emits) a single counter metric to the metrics server with the specified source.
     *
     * @param context    The application context
     * @param source     The specified source to report
     * @param counterKey The key to assign to the counter.
     */
    public static void recordCounterMetric(Context context, String source, String counterKey) {
        MetricEvent metricEvent = createMetricEvent(context, source);
        // Each call emits its own event with one counter of 1.0, so one call counts one
        // occurrence.
        metricEvent.addCounter(counterKey, 1.0);
        recordMetric(context, metricEvent);
    }

    /**
     * Records (and emits) the metric to the metrics server.
     *
     * @param context The application context
     * @param metric  The metric to record
     */
    public static void recordMetric(Context context, MetricEvent metric) {
        // The event is sent through a factory looked up here, not necessarily the one that created
        // it.
        MetricsFactory metricsFactory = newMetricsFactory(context);
        metricsFactory.record(metric);
    }

    /**
     * Records (and emits) a single time metric to the metrics server with the specified source.
     *
     * @param context     The application context
     * @param className   The specified source class name to report
     * @param timeSpentMS The time spent to report
     */
    public static void recordTimeSpentMetric(Context context, String className, long timeSpentMS) {

        // Negative durations are logged and dropped, never reported.
        if (timeSpentMS < 0) {
            Log.e(TAG, "TimeSpent cannot be less than zero! ClassName: " + className);
            return;
        }

        MetricsFactory metricsFactory = newMetricsFactory(context);
        // With no factory, nothing is recorded and nothing is logged.
        if (metricsFactory == null) {
            return;
        }

        MetricEvent metricEvent = metricsFactory
                .createMetricEvent(DOMAIN, SOURCE);
        // The timer is keyed by className. The source stays the default SOURCE whatever class is
        // reporting.
        metricEvent.addTimer(className, timeSpentMS);
        recordMetric(context, metricEvent);
    }
}
