// Stand-in for the interpreter's type reader: resolves a reference string (such as "@ref:Name") to a type builder.
package com.garletia.connectivity.mule.persistence.deserialize;

import java.util.Optional;

import org.mule.metadata.api.builder.TypeBuilder;
import org.mule.metadata.api.model.MetadataType;

@FunctionalInterface
public interface ObjectTypeReferenceHandler {

  Optional<TypeBuilder<? extends MetadataType>> readReference(String typeReference);
}
