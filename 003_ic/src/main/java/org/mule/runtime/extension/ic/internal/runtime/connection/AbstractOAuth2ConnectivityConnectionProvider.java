package org.mule.runtime.extension.ic.internal.runtime.connection;

import com.garletia.connectivity.mule.persistence.model.connection.MuleConnectionProviderSerializableModel;

import java.util.Map;

/**
 * Connections authenticated through OAuth 2. The access token is not a declared parameter: the host's OAuth handling
 * hands over the current token, which is added to the parameters as "accessToken".
 */
public abstract class AbstractOAuth2ConnectivityConnectionProvider extends BaseConnectivityConnectionProvider {

  static final String ACCESS_TOKEN = "accessToken";

  private volatile String accessToken;

  protected AbstractOAuth2ConnectivityConnectionProvider(MuleConnectionProviderSerializableModel model) {
    super(model);
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  @Override
  protected Map<String, Object> getConnectionParameters() {
    Map<String, Object> parameters = super.getConnectionParameters();
    if (accessToken != null) {
      parameters.put(ACCESS_TOKEN, accessToken);
    }
    return parameters;
  }
}
