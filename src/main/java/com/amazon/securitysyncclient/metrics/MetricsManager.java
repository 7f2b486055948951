package com.amazon.securitysyncclient.metrics;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;

/**
 * This class provides API to record metrics.
 */
public class MetricsManager {
    private static final String TAG = MetricsManager.class.getSimpleName();

    // The one and only domain used in this class.
    private static final String DOMAIN = "SecuritySyncClient";
    /**
     * This is the default source for the overloads without a source argument. The overloads that
     * take a source pass it on unchecked, which is why their callers must supply a valid one.
     */
    private static final String SOURCE = "SecuritySyncClientMetrics";

    /**
     * Gets the metrics factory for the given context.
     * @param context application context
     */
    private static MetricsFactory newMetricsFactory(Context context) {
        // A factory is looked up on every call, and nothing is cached in this class.
        return AndroidMetricsFactoryImpl.getInstance(context);
    }

    /**
     * Creates a @MetricEvent with the source specified by
     * {@link #SOURCE Source}.
     * This is only a wrapper over the function below
     * @param context application context
     * @return the created metric event
     */

    public static MetricEvent createMetricEvent(Context context) {
        return createMetricEvent(context, SOURCE);
    }

    /**
     * Creates a @MetricEvent with the given source.
     * Before calling the method, ensure that the source is valid!!!
     * @param context application context
     * @return the created metric event
     */
    public static MetricEvent createMetricEvent(Context context, String source) {
        MetricsFactory metricFactory = newMetricsFactory(context);
        // Every event shares DOMAIN, so the source is the only field that tells callers apart.
        return metricFactory.createMetricEvent(DOMAIN, source);
    }

    /**
     * Recording a singular counter metric. This is a wrapper over the function defined below.
     * @param context To create an instance of MetricsManager
     * @param counter Name of the counter
     */
    public static void recordCounterMetric(Context context, String counter) {
       recordCounterMetric(context, SOURCE, counter);
    }

    /**
     * Recording a singular counter metric
     * Before calling the method, ensure that the source is valid!!!
     * @param context To create an instance of MetricsManager
     * @param counter Name of the counter
     */
    public static void recordCounterMetric(Context context, String source, String counter){
        // Each call records its own event with a count of 1, so three calls produce three separate
        // events.
        MetricEvent metricEvent = createMetricEvent(context, source);
        metricEvent.addCounter(counter, 1);
        recordMetric(context, metricEvent);
    }

    /**
     * Records the given metric event
     */
    public static void recordMetric(Context context, MetricEvent metric) {
        MetricsFactory metricFactory = newMetricsFactory(context);
        metricFactory.record(metric);
    }

    /**
     * Record the time spent on class
     * @param context To create an instance of MetricsManager
     * @param className Time spent on the class passed
     * @param timeSpentInMilliSec Time spent in milliseconds
     */
    public static void recordTimeSpentMetric(Context context, String className,
                                             long timeSpentInMilliSec) {
        // The className becomes the timer name, recorded under SOURCE.
        recordTimeSpentMetric(context, SOURCE, className, timeSpentInMilliSec);
    }

    /**
     * Record the time spent on class.
     * Before calling the method, ensure that the source is valid!!!
     * @param context To create an instance of MetricsManager
     * @param className Time spent on the class passed
     * @param timeSpentInMilliSec Time spent in milliseconds
     */
    public static void recordTimeSpentMetric(Context context, String source, String className, long timeSpentInMilliSec) {
        // A negative duration is dropped with only an error log, for example an end time read
        // before the start time. Zero is still recorded.
        if (timeSpentInMilliSec < 0) {
            Log.e(TAG, "TimeSpent cannot be less than zero! ClassName: " + className);
        } else {
            MetricsFactory metricsFactory = newMetricsFactory(context);
            // When no factory is returned, nothing is recorded and nothing is logged.
            if (metricsFactory != null) {
                MetricEvent metricEvent = metricsFactory.createMetricEvent(DOMAIN, source);
                metricEvent.addTimer(className, timeSpentInMilliSec);
                recordMetric(context, metricEvent);
            }
        }
    }
}
