// Stand-in for the host extension API: what one poll offers its items to.
package org.mule.runtime.extension.api.runtime.source;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Optional;
import java.util.function.Consumer;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.runtime.operation.Result;

public interface PollContext<T, A> {

  PollItemStatus accept(Consumer<PollItem<T, A>> consumer);

  Optional<Serializable> getWatermark();

  boolean isSourceStopping();

  void setWatermarkComparator(Comparator<Serializable> comparator);

  void onConnectionException(ConnectionException e);

  enum PollItemStatus {
    ACCEPTED, FILTERED_BY_WATERMARK, ALREADY_IN_PROCESS, SOURCE_STOPPING
  }

  interface PollItem<T, A> {

    PollItem<T, A> setResult(Result<T, A> result);

    PollItem<T, A> setWatermark(Serializable watermark);

    PollItem<T, A> setId(String id);
  }
}
