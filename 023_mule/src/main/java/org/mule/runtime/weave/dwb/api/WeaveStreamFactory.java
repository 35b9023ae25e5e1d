/*
 * Creates stream writers over output streams, persisted output streams, and DOM readers over input
 * streams.
 */
package org.mule.runtime.weave.dwb.api;

import java.io.InputStream;
import java.io.OutputStream;

public interface WeaveStreamFactory
{
    WeaveStreamWriter createStreamWriter(OutputStream output);

    OutputStream createPersistedOutputStream();

    WeaveDOMReader createDOMReader(InputStream source);
}
