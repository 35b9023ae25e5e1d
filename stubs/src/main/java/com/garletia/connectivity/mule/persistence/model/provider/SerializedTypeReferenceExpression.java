// Stand-in for the interpreter's persistence model: where a provider argument takes its value from.
package com.garletia.connectivity.mule.persistence.model.provider;

public interface SerializedTypeReferenceExpression {
}
