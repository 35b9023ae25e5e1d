// Stand-in for the host's metadata builders: the function type builder: parameters (optional or not) and return type.
package org.mule.metadata.api.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.mule.metadata.api.model.FunctionParameter;
import org.mule.metadata.api.model.FunctionType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.impl.DefaultFunctionType;

public class FunctionTypeBuilder extends AbstractBuilder<FunctionType, FunctionTypeBuilder> {

  private final List<Object[]> parameters = new ArrayList<>();
  private TypeBuilder<? extends MetadataType> returnType;

  public FunctionTypeBuilder(MetadataFormat format) {
    super(format);
  }

  public FunctionTypeBuilder addParameterOf(String name, TypeBuilder<? extends MetadataType> type) {
    parameters.add(new Object[] {name, type, false});
    return this;
  }

  public FunctionTypeBuilder addOptionalParameterOf(String name, TypeBuilder<? extends MetadataType> type) {
    parameters.add(new Object[] {name, type, true});
    return this;
  }

  public FunctionTypeBuilder returnType(TypeBuilder<? extends MetadataType> returnType) {
    this.returnType = returnType;
    return this;
  }

  @Override
  protected FunctionType create() {
    return new DefaultFunctionType(format, annotations);
  }

  @Override
  protected void complete(FunctionType type) {
    ((DefaultFunctionType) type).complete(parameters.stream()
        .map(p -> new FunctionParameter((String) p[0], ((TypeBuilder<?>) p[1]).build(), (Boolean) p[2]))
        .collect(Collectors.toList()), returnType == null ? null : returnType.build());
  }
}
