// Stand-in for the host's TLS context whose key and trust material can be refreshed in place.
package org.mule.runtime.api.tls;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

public interface RefreshableTlsContext {

  SSLContext getSslContext();

  X509TrustManager getTrustManager();
}
