// Stand-in for the interpreter's persistence model: a reference to a provider by name, with its arguments.
package com.garletia.connectivity.mule.persistence.model.provider;

import java.util.List;

public class SerializedProviderReference {

  private final String name;
  private final List<SerializedProviderArgument> arguments;

  public SerializedProviderReference(String name, List<SerializedProviderArgument> arguments) {
    this.name = name;
    this.arguments = arguments;
  }

  public String getName() {
    return name;
  }

  public List<SerializedProviderArgument> getArguments() {
    return arguments;
  }
}
