// Stand-in for the host's HTTP client: a thin wrapper over the JDK's client, optionally through a
// proxy, that must be started before use and is released by stop().
package org.mule.runtime.http.api.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * This stub is a class wrapping the JDK's java.net.http client; the host's HttpClient is an
 * interface that sends its own request type and also offers asynchronous sends.
 */
public class HttpClient {

  private final ProxySelector proxySelector;
  private java.net.http.HttpClient client;

  public HttpClient(ProxySelector proxySelector) {
    this.proxySelector = proxySelector;
  }

  public static HttpClient withProxy(String host, int port) {
    return new HttpClient(ProxySelector.of(new InetSocketAddress(host, port)));
  }

  public synchronized void start() {
    if (client == null) {
      java.net.http.HttpClient.Builder builder = java.net.http.HttpClient.newBuilder();
      if (proxySelector != null) {
        builder.proxy(proxySelector);
      }
      client = builder.build();
    }
  }

  public synchronized void stop() {
    client = null;
  }

  public synchronized boolean isStarted() {
    return client != null;
  }

  public ProxySelector getProxySelector() {
    return proxySelector;
  }

  public HttpResponse<InputStream> send(HttpRequest request) throws IOException, InterruptedException {
    java.net.http.HttpClient current;
    synchronized (this) {
      current = client;
    }
    if (current == null) {
      throw new IllegalStateException("The HTTP client is not started");
    }
    return current.send(request, HttpResponse.BodyHandlers.ofInputStream());
  }
}
