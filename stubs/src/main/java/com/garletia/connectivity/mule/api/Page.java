// Stand-in for the interpreter API: one page of items and the token of the next page, if any.
package com.garletia.connectivity.mule.api;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

public class Page<T> {

  private final List<T> items;
  private final Serializable nextPage;

  public Page(List<T> items, Serializable nextPage) {
    this.items = items;
    this.nextPage = nextPage;
  }

  public List<T> getItems() {
    return items;
  }

  public Optional<? extends Serializable> getNextPage() {
    return Optional.ofNullable(nextPage);
  }
}
