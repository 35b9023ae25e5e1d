// Stand-in for the host extension model: a value provider for one field of a parameter.
package org.mule.runtime.api.meta.model.parameter;

public interface FieldValueProviderModel extends ValueProviderModel {
}
