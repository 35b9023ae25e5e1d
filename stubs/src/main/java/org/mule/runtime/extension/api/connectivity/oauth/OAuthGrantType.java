// Stand-in for the host extension API: an OAuth grant type the host runs for a provider.
package org.mule.runtime.extension.api.connectivity.oauth;

import java.util.Optional;

public interface OAuthGrantType {

  String getName();

  String getAccessTokenUrl();

  Optional<String> getRefreshTokenUrl();

  String getDefaultScopes();
}
