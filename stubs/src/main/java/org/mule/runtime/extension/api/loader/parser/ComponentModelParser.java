// Stand-in for the host extension API: what operation and source parsers share.
package org.mule.runtime.extension.api.loader.parser;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.deprecated.DeprecationModel;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.extension.api.loader.parser.metadata.MetadataKeyModelParser;
import org.mule.runtime.extension.api.loader.parser.metadata.OutputResolverModelParser;

public interface ComponentModelParser {

  String getName();

  String getDescription();

  List<ParameterGroupModelParser> getParameterGroupModelParsers();

  OutputModelParser getOutputType();

  OutputModelParser getAttributesOutputType();

  List<ErrorModelParser> getErrorModelParsers();

  Optional<OutputResolverModelParser> getOutputResolverModelParser();

  Optional<MetadataKeyModelParser> getMetadataKeyModelParser();

  boolean supportsStreaming();

  Optional<DisplayModel> getDisplayModel();

  Optional<DeprecationModel> getDeprecationModel();

  Set<String> getSemanticTerms();

  List<ModelProperty> getAdditionalModelProperties();
}
