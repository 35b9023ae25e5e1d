// Stand-in for a connector's connection provider: opens a plain socket to its host and port, and holds its TLS context in
// a field the way connectors do.
package org.mule.runtime.standin.config;

import java.io.IOException;
import java.net.Socket;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.tls.TlsContextFactory;

public class StandInSocketConnectionProvider implements ConnectionProvider<Socket> {

  private final String host;
  private final int port;
  private final TlsContextFactory tlsContext;

  public StandInSocketConnectionProvider(String host, int port, TlsContextFactory tlsContext) {
    this.host = host;
    this.port = port;
    this.tlsContext = tlsContext;
  }

  @Override
  public Socket connect() throws ConnectionException {
    try {
      return new Socket(host, port);
    } catch (IOException e) {
      throw new ConnectionException("Could not connect to " + host + ":" + port, e);
    }
  }

  @Override
  public void disconnect(Socket socket) {
    try {
      socket.close();
    } catch (IOException e) {
      // already closed
    }
  }

  @Override
  public ConnectionValidationResult validate(Socket socket) {
    return socket.isConnected() ? ConnectionValidationResult.success()
        : ConnectionValidationResult.failure("not connected", null);
  }
}
