// Stand-in for the host's metadata builders: the annotations every builder collects (label, description, id).
// build() keeps its first result, so a builder reached twice (a cycle) yields one instance.
package org.mule.metadata.api.builder;

import java.util.LinkedHashSet;
import java.util.Set;

import org.mule.metadata.api.annotation.DescriptionAnnotation;
import org.mule.metadata.api.annotation.LabelAnnotation;
import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.annotation.TypeIdAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

public abstract class AbstractBuilder<T extends MetadataType, B extends AbstractBuilder<T, B>> implements TypeBuilder<T>, WithAnnotation<B> {

  protected final MetadataFormat format;
  protected final Set<TypeAnnotation> annotations = new LinkedHashSet<>();
  private T result;

  protected AbstractBuilder(MetadataFormat format) {
    this.format = format;
  }

  @Override
  @SuppressWarnings("unchecked")
  public B with(TypeAnnotation annotation) {
    annotations.add(annotation);
    return (B) this;
  }

  public B label(String label) {
    return with(new LabelAnnotation(label));
  }

  public B description(String description) {
    return with(new DescriptionAnnotation(description));
  }

  public B id(String id) {
    return with(new TypeIdAnnotation(id));
  }

  @Override
  public T build() {
    if (result == null) {
      result = create();
      complete(result);
    }
    return result;
  }

  /** Creates the instance; parts that may refer back to it are added in {@link #complete}. */
  protected abstract T create();

  protected void complete(T type) {}
}
