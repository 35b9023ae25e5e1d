// Stand-in for the host's in-process metric measurement: meter, instrument, attributes and value.
package org.mule.runtime.metrics.api.snapshot;

import java.util.Map;

public interface MetricMeasurement {

  String getMeterName();

  String getInstrumentName();

  Map<String, String> getAttributes();

  MetricValue getValue();
}
