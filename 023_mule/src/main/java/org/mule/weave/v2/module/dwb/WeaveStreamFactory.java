/*
 * Builds readers over input streams and writers over output streams, and supplies a persisted
 * output stream.
 */
package org.mule.weave.v2.module.dwb;

import java.io.InputStream;
import java.io.OutputStream;

public interface WeaveStreamFactory {

  WeaveStreamReader createReader(InputStream is);

  WeaveStreamWriter createWriter(OutputStream os);

  OutputStream createPersistedOutputStream();

}
