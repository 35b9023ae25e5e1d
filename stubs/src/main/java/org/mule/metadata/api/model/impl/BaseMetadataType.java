// Stand-in for the host's metadata model: the common part of every type (format and annotations).
package org.mule.metadata.api.model.impl;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

public abstract class BaseMetadataType implements MetadataType {

  protected final MetadataFormat format;
  protected final Set<TypeAnnotation> annotations;

  protected BaseMetadataType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    this.format = format;
    this.annotations = Collections.unmodifiableSet(new LinkedHashSet<>(annotations));
  }

  @Override
  public MetadataFormat getMetadataFormat() {
    return format;
  }

  @Override
  public Set<TypeAnnotation> getAnnotations() {
    return annotations;
  }

  @Override
  public <T extends TypeAnnotation> Optional<T> getAnnotation(Class<T> annotation) {
    return annotations.stream().filter(annotation::isInstance).map(annotation::cast).findFirst();
  }

  @Override
  public String toString() {
    return getKind();
  }
}
