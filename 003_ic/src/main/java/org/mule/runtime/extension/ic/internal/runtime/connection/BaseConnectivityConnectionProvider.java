package org.mule.runtime.extension.ic.internal.runtime.connection;

import com.garletia.connectivity.mule.api.MuleConnectivityService;
import com.garletia.connectivity.mule.persistence.model.connection.MuleConnectionProviderSerializableModel;

import java.lang.ref.Cleaner;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import jakarta.inject.Inject;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.ic.internal.runtime.interpreter.ModelInterpreterProvider;
import org.mule.runtime.http.api.client.HttpClient;

/**
 * Makes {@link Connection}s for one connection provider of the model: each connection gets its own started HTTP
 * client (through the proxy of the "proxyConfig" parameter, when given) and the provider's parameter values; the
 * credentials travel in those values to the connectivity service. A connection that is never disconnected stops its
 * client once it is no longer used.
 */
public abstract class BaseConnectivityConnectionProvider implements ConnectionProvider<Connection> {

  static final String PROXY_CONFIG = "proxyConfig";

  private static final Cleaner CLEANER = Cleaner.create();

  @Inject
  private ModelInterpreterProvider modelInterpreterProvider;

  protected final MuleConnectionProviderSerializableModel model;
  private final Map<String, Object> parameters = new HashMap<>();
  private final Map<Connection, Cleaner.Cleanable> httpClientStops = new WeakHashMap<>();

  protected BaseConnectivityConnectionProvider(MuleConnectionProviderSerializableModel model) {
    this.model = model;
  }

  /**
   * Sets the values of the provider's parameters, as the host resolved them.
   */
  public void setParameters(Map<String, ?> values) {
    parameters.clear();
    parameters.putAll(values);
  }

  @Override
  public Connection connect() throws ConnectionException {
    MuleConnectivityService service =
        modelInterpreterProvider == null ? null : modelInterpreterProvider.getMuleConnectivityService();
    if (service == null) {
      throw new ConnectionException("No connectivity service is available for connection provider '" + model.getName() + "'");
    }
    HttpClient httpClient = createHttpClient();
    httpClient.start();
    Connection connection = new Connection(getConnectionParameters(), model, service, httpClient);
    Cleaner.Cleanable httpClientStop = CLEANER.register(connection, httpClient::stop);
    synchronized (httpClientStops) {
      httpClientStops.put(connection, httpClientStop);
    }
    return connection;
  }

  @Override
  public void disconnect(Connection connection) {
    Cleaner.Cleanable httpClientStop;
    synchronized (httpClientStops) {
      httpClientStop = httpClientStops.remove(connection);
    }
    if (httpClientStop != null) {
      httpClientStop.clean();
    }
  }

  @Override
  public ConnectionValidationResult validate(Connection connection) {
    return model.getTestConnection() == null ? ConnectionValidationResult.success() : connection.testConnection();
  }

  /**
   * The parameters handed to the service: every value but the proxy, which the HTTP client carries.
   */
  protected Map<String, Object> getConnectionParameters() {
    Map<String, Object> connectionParameters = new HashMap<>(parameters);
    connectionParameters.remove(PROXY_CONFIG);
    return connectionParameters;
  }

  private HttpClient createHttpClient() {
    Object proxy = parameters.get(PROXY_CONFIG);
    if (proxy instanceof HttpProxyConfig) {
      return HttpClient.withProxy(((HttpProxyConfig) proxy).getHost(), ((HttpProxyConfig) proxy).getPort());
    }
    return new HttpClient(null);
  }
}
