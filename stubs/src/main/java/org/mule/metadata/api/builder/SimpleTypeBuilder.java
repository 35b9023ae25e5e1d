// Stand-in for the host's metadata builders: a builder for a type with no parts (string, number, boolean, ...).
package org.mule.metadata.api.builder;

import java.util.Set;
import java.util.function.BiFunction;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

public class SimpleTypeBuilder<T extends MetadataType> extends AbstractBuilder<T, SimpleTypeBuilder<T>> {

  private final BiFunction<MetadataFormat, Set<TypeAnnotation>, T> factory;

  public SimpleTypeBuilder(MetadataFormat format, BiFunction<MetadataFormat, Set<TypeAnnotation>, T> factory) {
    super(format);
    this.factory = factory;
  }

  @Override
  protected T create() {
    return factory.apply(format, annotations);
  }
}
