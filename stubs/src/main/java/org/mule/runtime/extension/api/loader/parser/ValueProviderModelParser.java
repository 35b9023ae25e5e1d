// Stand-in for the host extension API: the value provider of a parameter.
package org.mule.runtime.extension.api.loader.parser;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.meta.model.ModelProperty;

public interface ValueProviderModelParser {

  String getId();

  boolean isOpen();

  List<ActingParameterModelParser> getActingParameterParsers();

  boolean requiresConfiguration();

  boolean requiresConnection();

  Optional<Integer> getPartOrder();

  ValueProviderFactory getValueProviderFactory();

  List<ModelProperty> getAdditionalModelProperties();
}
