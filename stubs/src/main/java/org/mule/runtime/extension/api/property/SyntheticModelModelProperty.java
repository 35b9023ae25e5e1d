// Stand-in for the host extension API: marks a model the loader added on its own.
package org.mule.runtime.extension.api.property;

import org.mule.runtime.api.meta.model.ModelProperty;

public class SyntheticModelModelProperty implements ModelProperty {
}
