// Stand-in for the host's metadata builders: the object type builder; fields are built after the object exists.
package org.mule.metadata.api.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.metadata.api.model.impl.DefaultObjectType;

public class ObjectTypeBuilder extends AbstractBuilder<ObjectType, ObjectTypeBuilder> {

  private final List<ObjectFieldTypeBuilder> fields = new ArrayList<>();
  private boolean open;
  private TypeBuilder<? extends MetadataType> openRestriction;
  private boolean ordered;

  public ObjectTypeBuilder(MetadataFormat format) {
    super(format);
  }

  public ObjectFieldTypeBuilder addField() {
    ObjectFieldTypeBuilder field = new ObjectFieldTypeBuilder(format);
    fields.add(field);
    return field;
  }

  /** Opens the object to more fields of the given type. */
  public ObjectTypeBuilder openWith(TypeBuilder<? extends MetadataType> restriction) {
    this.open = true;
    this.openRestriction = restriction;
    return this;
  }

  public ObjectTypeBuilder open() {
    this.open = true;
    return this;
  }

  public ObjectTypeBuilder ordered(boolean ordered) {
    this.ordered = ordered;
    return this;
  }

  @Override
  protected ObjectType create() {
    return new DefaultObjectType(new ArrayList<>(), ordered, open, format, annotations);
  }

  @Override
  protected void complete(ObjectType type) {
    if (openRestriction != null) {
      ((DefaultObjectType) type).setOpenRestriction(openRestriction.build());
    }
    ((DefaultObjectType) type).addFields(fields.stream().map(ObjectFieldTypeBuilder::build).collect(Collectors.toList()));
  }
}
