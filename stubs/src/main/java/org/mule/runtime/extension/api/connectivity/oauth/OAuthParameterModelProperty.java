// Stand-in for the host extension API: marks a parameter that takes part in the OAuth dance.
package org.mule.runtime.extension.api.connectivity.oauth;

import org.mule.runtime.api.meta.model.ModelProperty;

public class OAuthParameterModelProperty implements ModelProperty {
}
