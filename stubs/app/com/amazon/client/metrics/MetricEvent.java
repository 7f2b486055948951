/*
 * Stand-in for the metrics service: one event of a domain and source, with its counters and
 * timers.
 */
package com.amazon.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {

    private final String mDomain;
    private final String mSource;
    private final Map<String, Double> mCounters = new LinkedHashMap<>();
    private final Map<String, Double> mTimers = new LinkedHashMap<>();

    MetricEvent(String domain, String source) {
        mDomain = domain;
        mSource = source;
    }

    public void addCounter(String name, double value) {
        mCounters.merge(name, value, Double::sum);
    }

    public void addTimer(String name, double milliseconds) {
        mTimers.merge(name, milliseconds, Double::sum);
    }

    @Override
    public String toString() {
        return mDomain + "/" + mSource + " counters=" + mCounters + " timers=" + mTimers;
    }
}
