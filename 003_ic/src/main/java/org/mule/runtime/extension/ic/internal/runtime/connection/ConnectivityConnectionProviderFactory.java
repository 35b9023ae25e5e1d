/*
 * Picks the connection-provider class for a serialized connection model from its authentication
 * type, once in the constructor. Bearer, basic and API key each map to one class, and OAuth2 is
 * split by the grant type named in the subtype. getObjectType reports the chosen class and
 * newInstance builds a fresh provider of that class from the same model. The two constructor
 * switches must stay in step, or the reported type will differ from what is built.
 */
package org.mule.runtime.extension.ic.internal.runtime.connection;

import com.garletia.connectivity.mule.persistence.model.connection.HttpAuthenticationType;
import com.garletia.connectivity.mule.persistence.model.connection.MuleConnectionProviderSerializableModel;
import com.garletia.connectivity.mule.persistence.model.connection.oauth.OAuth2AuthenticationType;

import java.util.Optional;
import java.util.function.Supplier;

import org.mule.runtime.extension.api.runtime.connectivity.ConnectionProviderFactory;

public class ConnectivityConnectionProviderFactory implements ConnectionProviderFactory<Connection> {

  /**
   * Must name the class that selectedProvider builds, since callers learn the provider type from
   * getObjectType.
   */
  private final Class<? extends BaseConnectivityConnectionProvider> selectedProviderClass;
  private final Supplier<? extends BaseConnectivityConnectionProvider> selectedProvider;

  public ConnectivityConnectionProviderFactory(MuleConnectionProviderSerializableModel serializedProvider) {
    HttpAuthenticationType authenticationType = serializedProvider.getAuthenticationType();
    final Class<? extends BaseConnectivityConnectionProvider> providerClass;
    // A null authentication type fails here with NullPointerException. An unsupported one fails
    // with IllegalArgumentException at construction, not at the first newInstance call.
    switch (authenticationType.getType()) {
      case bearer:
        providerClass = BearerConnectivityConnectionProvider.class;
        break;
      case basic:
        providerClass = BasicConnectivityConnectionProvider.class;
        break;
      case apiKey:
        providerClass = APIKeyConnectivityConnectionProvider.class;
        break;
      case oauth2:
        // Resolving the grant type eagerly means a missing OAuth2 subtype is rejected at
        // construction, even though the supplier resolves it again later.
        providerClass = getOAuth2ProviderClass(authenticationType);
        break;
      default:
        throw new IllegalArgumentException("Unsupported authentication type: " + authenticationType);
    }
    this.selectedProviderClass = providerClass;
    // Second switch over the same type; it captures a constructor reference instead of a class, so
    // providers are created lazily.
    final Supplier<? extends BaseConnectivityConnectionProvider> connectionProviderSupplier;
    switch (authenticationType.getType()) {
      case bearer:
        connectionProviderSupplier = () -> new BearerConnectivityConnectionProvider(serializedProvider);
        break;
      case basic:
        connectionProviderSupplier = () -> new BasicConnectivityConnectionProvider(serializedProvider);
        break;
      case apiKey:
        connectionProviderSupplier = () -> new APIKeyConnectivityConnectionProvider(serializedProvider);
        break;
      case oauth2:
        // The grant type is re-read from authenticationType on every newInstance call, and the
        // result matches the class chosen above because both use getGrantType.
        connectionProviderSupplier = () -> getOAuth2Provider(authenticationType, serializedProvider);
        break;
      default:
        throw new IllegalArgumentException("Unsupported authentication type: " + authenticationType);
    }
    this.selectedProvider = connectionProviderSupplier;
  }

  @Override
  public BaseConnectivityConnectionProvider newInstance() {
    // No caching: each call yields a new provider built from the same serialized model.
    return selectedProvider.get();
  }

  @Override
  public Class<? extends BaseConnectivityConnectionProvider> getObjectType() {
    return selectedProviderClass;
  }

  /**
   * authorizationCode and clientCredentials are the only grant types handled. Any other fails with
   * IncompatibleClassChangeError, which is an Error, so catch blocks for Exception will not stop
   * it.
   */
  private Class<? extends BaseConnectivityConnectionProvider> getOAuth2ProviderClass(HttpAuthenticationType httpAuthType) {
    OAuth2AuthenticationType.GrantType grantType = getGrantType(httpAuthType);

    final Class<? extends BaseConnectivityConnectionProvider> providerClass;
    switch (grantType) {
      case authorizationCode:
        providerClass = OAuth2AuthorizationCodeConnectionProvider.class;
        break;
      case clientCredentials:
        providerClass = OAuth2ClientCredentialsConnectionProvider.class;
        break;
      default:
        throw new IncompatibleClassChangeError();
    }
    return providerClass;
  }

  private BaseConnectivityConnectionProvider getOAuth2Provider(HttpAuthenticationType httpAuthType,
                                                               MuleConnectionProviderSerializableModel serializedProvider) {
    OAuth2AuthenticationType.GrantType grantType = getGrantType(httpAuthType);
    final AbstractOAuth2ConnectivityConnectionProvider provider;
    switch (grantType) {
      case authorizationCode:
        provider = new OAuth2AuthorizationCodeConnectionProvider(serializedProvider);
        break;
      case clientCredentials:
        provider = new OAuth2ClientCredentialsConnectionProvider(serializedProvider);
        break;
      default:
        throw new IncompatibleClassChangeError();
    }
    return provider;
  }

  /**
   * The subtype string is parsed by GrantType.fromString. An absent subtype fails with
   * IllegalArgumentException, before any switch on the grant type.
   */
  private OAuth2AuthenticationType.GrantType getGrantType(HttpAuthenticationType httpAuthType) {
    Optional<String> subType = httpAuthType.getSubType();
    if (subType.isPresent()) {
      return OAuth2AuthenticationType.GrantType.fromString(subType.get());
    }
    throw new IllegalArgumentException("SubType cannot be null for OAuth authentication");
  }

}
