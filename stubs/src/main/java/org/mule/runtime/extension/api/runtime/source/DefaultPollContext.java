// Stand-in for the host's poll scheduler state: keeps the watermark between polls (as the host's
// object store does), filters items older than it, and after each poll moves it to the newest accepted
// item. The host calls beginPoll() and endPoll() around each poll.
package org.mule.runtime.extension.api.runtime.source;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.runtime.operation.Result;

public class DefaultPollContext<T, A> implements PollContext<T, A> {

  private Serializable watermark;
  private Serializable pollWatermark;
  private Comparator<Serializable> comparator;
  private boolean stopping;
  private ConnectionException connectionException;
  private final List<Result<T, A>> accepted = new ArrayList<>();
  private final Set<String> idsInPoll = new HashSet<>();

  public void beginPoll() {
    accepted.clear();
    idsInPoll.clear();
    pollWatermark = null;
    connectionException = null;
  }

  public void endPoll() {
    if (pollWatermark != null) {
      watermark = pollWatermark;
    }
  }

  public void stop() {
    stopping = true;
  }

  public List<Result<T, A>> getAccepted() {
    return new ArrayList<>(accepted);
  }

  public Optional<ConnectionException> getConnectionException() {
    return Optional.ofNullable(connectionException);
  }

  @Override
  public PollItemStatus accept(Consumer<PollItem<T, A>> consumer) {
    if (stopping) {
      return PollItemStatus.SOURCE_STOPPING;
    }
    Item item = new Item();
    consumer.accept(item);
    // Without a comparator this stub filters nothing by watermark, and it filters an equal
    // watermark too; the host compares by the watermarks' natural order when no comparator is set,
    // and can accept an equal one with an id it has not yet processed.
    if (item.watermark != null && watermark != null && comparator != null && comparator.compare(item.watermark, watermark) <= 0) {
      return PollItemStatus.FILTERED_BY_WATERMARK;
    }
    if (item.id != null && !idsInPoll.add(item.id)) {
      return PollItemStatus.ALREADY_IN_PROCESS;
    }
    accepted.add(item.result);
    if (item.watermark != null
        && (pollWatermark == null || comparator == null || comparator.compare(item.watermark, pollWatermark) > 0)) {
      pollWatermark = item.watermark;
    }
    return PollItemStatus.ACCEPTED;
  }

  @Override
  public Optional<Serializable> getWatermark() {
    return Optional.ofNullable(watermark);
  }

  @Override
  public boolean isSourceStopping() {
    return stopping;
  }

  @Override
  public void setWatermarkComparator(Comparator<Serializable> comparator) {
    this.comparator = comparator;
  }

  @Override
  public void onConnectionException(ConnectionException e) {
    this.connectionException = e;
  }

  private class Item implements PollItem<T, A> {

    private Result<T, A> result;
    private Serializable watermark;
    private String id;

    @Override
    public PollItem<T, A> setResult(Result<T, A> result) {
      this.result = result;
      return this;
    }

    @Override
    public PollItem<T, A> setWatermark(Serializable watermark) {
      this.watermark = watermark;
      return this;
    }

    @Override
    public PollItem<T, A> setId(String id) {
      this.id = id;
      return this;
    }
  }
}
