// Stand-in for the host extension API: a message source; the host starts and stops it.
package org.mule.runtime.extension.api.runtime.source;

import org.mule.runtime.api.exception.MuleException;

public abstract class Source<T, A> {

  public abstract void onStart() throws MuleException;

  public abstract void onStop();
}
