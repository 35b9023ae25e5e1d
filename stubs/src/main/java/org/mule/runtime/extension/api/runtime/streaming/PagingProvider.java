// Stand-in for the host extension API: hands out the pages of a paged result.
package org.mule.runtime.extension.api.runtime.streaming;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.exception.MuleException;

public interface PagingProvider<C, T> {

  List<T> getPage(C connection);

  Optional<Integer> getTotalResults(C connection);

  void close(C connection) throws MuleException;
}
