// Stand-in for the host's metadata builders: the function type builder; parameters and return type are built last.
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

  private final List<Parameter> parameters = new ArrayList<>();
  private TypeBuilder<? extends MetadataType> returnType;

  public FunctionTypeBuilder(MetadataFormat format) {
    super(format);
  }

  public FunctionTypeBuilder addParameterOf(String name, TypeBuilder<? extends MetadataType> type) {
    parameters.add(new Parameter(name, type, false));
    return this;
  }

  public FunctionTypeBuilder addOptionalParameterOf(String name, TypeBuilder<? extends MetadataType> type) {
    parameters.add(new Parameter(name, type, true));
    return this;
  }

  public FunctionTypeBuilder returnType(TypeBuilder<? extends MetadataType> returnType) {
    this.returnType = returnType;
    return this;
  }

  @Override
  protected FunctionType create() {
    List<FunctionParameter> built = parameters.stream().map(p -> new FunctionParameter(p.name, p.type.build(), p.optional))
        .collect(Collectors.toList());
    return new DefaultFunctionType(built, returnType == null ? null : returnType.build(), format, annotations);
  }

  private static class Parameter {

    private final String name;
    private final TypeBuilder<? extends MetadataType> type;
    private final boolean optional;

    private Parameter(String name, TypeBuilder<? extends MetadataType> type, boolean optional) {
      this.name = name;
      this.type = type;
      this.optional = optional;
    }
  }
}
