// Stand-in for the host's value of a metric measurement.
package org.mule.runtime.metrics.api.snapshot;

public interface MetricValue {

  long asLong();
}
