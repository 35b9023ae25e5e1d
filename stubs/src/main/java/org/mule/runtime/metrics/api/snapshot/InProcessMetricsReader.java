// Stand-in for the host's in-process metrics reader: collects the current measurements of an application's meters.
package org.mule.runtime.metrics.api.snapshot;

import java.util.Collection;
import java.util.Collections;

public interface InProcessMetricsReader {

  /** The reader registered when metrics are disabled. */
  InProcessMetricsReader NO_OP = Collections::emptyList;

  Collection<MetricMeasurement> collect();
}
