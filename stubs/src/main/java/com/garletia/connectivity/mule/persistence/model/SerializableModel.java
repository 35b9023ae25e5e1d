// Stand-in for the interpreter's persistence model: anything that carries a selector (model reference) for the interpreter.
package com.garletia.connectivity.mule.persistence.model;

import java.util.Optional;

public interface SerializableModel {

  Optional<String> getModelReference();
}
