// Stand-in for the host extension model: how a parameter may be written in the DSL.
package org.mule.runtime.api.meta.model;

public class ParameterDslConfiguration {

  private boolean allowsInlineDefinition = true;
  private boolean allowTopLevelDefinition;
  private boolean allowsReferences = true;

  public static Builder builder() {
    return new Builder();
  }

  public static ParameterDslConfiguration getDefaultInstance() {
    return new ParameterDslConfiguration();
  }

  public boolean allowsInlineDefinition() {
    return allowsInlineDefinition;
  }

  public boolean allowTopLevelDefinition() {
    return allowTopLevelDefinition;
  }

  public boolean allowsReferences() {
    return allowsReferences;
  }

  public static class Builder {

    private final ParameterDslConfiguration product = new ParameterDslConfiguration();

    public Builder allowsInlineDefinition(boolean value) {
      product.allowsInlineDefinition = value;
      return this;
    }

    public Builder allowTopLevelDefinition(boolean value) {
      product.allowTopLevelDefinition = value;
      return this;
    }

    public Builder allowsReferences(boolean value) {
      product.allowsReferences = value;
      return this;
    }

    public ParameterDslConfiguration build() {
      return product;
    }
  }
}
