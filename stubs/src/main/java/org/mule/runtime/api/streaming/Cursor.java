// Stand-in for the host API: a cursor over streamed content.
package org.mule.runtime.api.streaming;

import java.io.Closeable;

public interface Cursor extends Closeable {

  long getPosition();

  boolean isReleased();
}
