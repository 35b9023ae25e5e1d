// Stand-in for the host extension API: the OAuth grant types of a connection provider.
package org.mule.runtime.extension.api.connectivity.oauth;

import java.util.List;

import org.mule.runtime.api.meta.model.ModelProperty;

public class OAuthModelProperty implements ModelProperty {

  private final List<OAuthGrantType> grantTypes;

  public OAuthModelProperty(List<OAuthGrantType> grantTypes) {
    this.grantTypes = grantTypes;
  }

  public List<OAuthGrantType> getGrantTypes() {
    return grantTypes;
  }
}
