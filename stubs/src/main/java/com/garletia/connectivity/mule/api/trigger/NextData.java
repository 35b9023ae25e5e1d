// Stand-in for the interpreter API: what the interpreter needs to read the next page of a trigger.
package com.garletia.connectivity.mule.api.trigger;

import java.util.Optional;

public class NextData {

  private final Object nextPage;

  public NextData(Object nextPage) {
    this.nextPage = nextPage;
  }

  public Optional<?> getNextPage() {
    return Optional.ofNullable(nextPage);
  }
}
