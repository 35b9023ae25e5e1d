// Stand-in for the host API: opens cursors over the same streamed content.
package org.mule.runtime.api.streaming;

public interface CursorProvider<T extends Cursor> {

  T openCursor();

  void close();

  boolean isClosed();
}
