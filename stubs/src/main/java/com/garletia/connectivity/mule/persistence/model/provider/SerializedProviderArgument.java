// Stand-in for the interpreter's persistence model: one provider argument: the provider's parameter and where its value comes from.
package com.garletia.connectivity.mule.persistence.model.provider;

public class SerializedProviderArgument {

  private final SerializedObjectFieldSelector parameterSelector;
  private final SerializedTypeReferenceExpression inputSelector;

  public SerializedProviderArgument(SerializedObjectFieldSelector parameterSelector,
                                    SerializedTypeReferenceExpression inputSelector) {
    this.parameterSelector = parameterSelector;
    this.inputSelector = inputSelector;
  }

  public SerializedObjectFieldSelector getParameterSelector() {
    return parameterSelector;
  }

  public SerializedTypeReferenceExpression getInputSelector() {
    return inputSelector;
  }
}
