// Stand-in for one measurement of the host's in-process metrics: meter, instrument, attributes and a count.
package org.mule.runtime.standin.metrics;

import java.util.Map;

import org.mule.runtime.metrics.api.snapshot.MetricMeasurement;
import org.mule.runtime.metrics.api.snapshot.MetricValue;

public class StandInMetricMeasurement implements MetricMeasurement {

  private final String meterName;
  private final String instrumentName;
  private final Map<String, String> attributes;
  private final long value;

  public StandInMetricMeasurement(String meterName, String instrumentName, Map<String, String> attributes, long value) {
    this.meterName = meterName;
    this.instrumentName = instrumentName;
    this.attributes = attributes;
    this.value = value;
  }

  @Override
  public String getMeterName() {
    return meterName;
  }

  @Override
  public String getInstrumentName() {
    return instrumentName;
  }

  @Override
  public Map<String, String> getAttributes() {
    return attributes;
  }

  @Override
  public MetricValue getValue() {
    return () -> value;
  }
}
