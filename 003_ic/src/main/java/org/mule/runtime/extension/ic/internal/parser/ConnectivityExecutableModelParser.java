/*
 * Supplies the model-derived parts shared by the operation and source parsers of one connector.
 * The component's input type drives the description and the parameter groups. The error list
 * becomes error parsers under the upper-cased connector name. The first metadata provider among
 * the output's resolved providers yields both the output resolver and the metadata key.
 */
package org.mule.runtime.extension.ic.internal.parser;

import com.garletia.connectivity.mule.persistence.model.MuleConnectorSerializableModel;
import com.garletia.connectivity.mule.persistence.model.MuleExecutableSerializableModel;
import com.garletia.connectivity.mule.persistence.model.MuleMetadataProviderSerializableModel;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedObjectFieldSelector;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedProviderReference;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedProviderReferences;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.metadata.api.annotation.DescriptionAnnotation;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.deprecated.DeprecationModel;
import org.mule.runtime.extension.api.loader.parser.ErrorModelParser;
import org.mule.runtime.extension.api.loader.parser.ParameterGroupModelParser;
import org.mule.runtime.extension.api.loader.parser.metadata.MetadataKeyModelParser;
import org.mule.runtime.extension.api.loader.parser.metadata.OutputResolverModelParser;
import org.mule.runtime.extension.ic.internal.error.ConnectivityErrorModelParserFactory;
import org.mule.runtime.extension.ic.internal.parser.utils.AnnotationUtils;
import org.mule.runtime.extension.ic.internal.parser.utils.ModelParserUtils;
import org.mule.runtime.extension.ic.internal.utils.Constants;

/**
 * What operation and source parsers share: name, description, parameters (one group per input field, named after
 * it), errors, and the output resolver and metadata key that the output's metadata provider implies.
 */
public abstract class ConnectivityExecutableModelParser<T extends MuleExecutableSerializableModel> {

  protected final MuleConnectorSerializableModel connectorModel;
  protected final T model;

  protected ConnectivityExecutableModelParser(MuleConnectorSerializableModel connectorModel, T model) {
    this.connectorModel = connectorModel;
    this.model = model;
  }

  public String getName() {
    return model.getName();
  }

  public String getDescription() {
    // The description is the DescriptionAnnotation on the input type, or an empty string when
    // there is none.
    return AnnotationUtils.findAnnotation(model.getInputType().getAnnotations(), DescriptionAnnotation.class)
        .map(DescriptionAnnotation::getValue)
        .orElse("");
  }

  public List<ParameterGroupModelParser> getParameterGroupModelParsers() {
    // This passes a fresh LinkedHashMap, a null group name and no omitted fields, so each input
    // field lands in a group named after itself, in field order. It is not a connection, so no
    // proxy parameter is added. The component name ties the input resolvers to this component.
    return ModelParserUtils.getParameterGroupParser(connectorModel, model.getInputType(), new LinkedHashMap<>(), null, false,
                                                    List.of(), model.getInputResolvedProviders(), model.getName());
  }

  public List<ErrorModelParser> getErrorModelParsers() {
    // The error namespace is the connector name upper-cased with the root locale, such as "SLACK".
    // The cast turns each created parser into the ErrorModelParser interface type.
    return ConnectivityErrorModelParserFactory
        .createErrorModelParsers(model.getErrorModelList(), connectorModel.getName().toUpperCase(Locale.ROOT))
        .stream().map(ErrorModelParser.class::cast).collect(Collectors.toList());
  }

  public Optional<OutputResolverModelParser> getOutputResolverModelParser() {
    // Only the provider's name and arguments are reused, rebuilt into a new provider model and
    // tied to this component's name.
    return outputMetadataProvider()
        .map(ref -> new ConnectivityOutputResolverModelParser(model.getName(),
                                                              new MuleMetadataProviderSerializableModel(ref.getName()),
                                                              ref.getArguments()));
  }

  /**
   * The metadata key is the input field the output's metadata provider takes as its first argument.
   */
  public Optional<MetadataKeyModelParser> getMetadataKeyModelParser() {
    // For example, if the output provider's first argument selects path ["channel"], input field
    // channel becomes the key. Its category is the component name plus the suffix, and its type is
    // read from the input. A provider with no arguments, or a first argument that is not a field
    // selector, gives no key. Only the first path element is used.
    return outputMetadataProvider()
        .filter(ref -> !ref.getArguments().isEmpty())
        .map(ref -> ref.getArguments().get(0).getInputSelector())
        .filter(SerializedObjectFieldSelector.class::isInstance)
        .map(selector -> ((SerializedObjectFieldSelector) selector).getPath()[0])
        .map(name -> new ConnectivityMetadataKeyModelParser(name, model.getName() + Constants.METADATA_RESOLVER_CATEGORY_NAME_SUFFIX, fieldType(name)));
  }

  public Optional<DeprecationModel> getDeprecationModel() {
    return Optional.empty();
  }

  public List<ModelProperty> getAdditionalModelProperties() {
    return List.of();
  }

  private Optional<SerializedProviderReference> outputMetadataProvider() {
    // Picks the first resolved-provider entry that has a metadata provider reference, in the map's
    // iteration order.
    return model.getOutputResolvedProviders().values().stream()
        .map(SerializedProviderReferences::getMetadataProviderReference)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .findFirst();
  }

  private MetadataType fieldType(String name) {
    MetadataType input = model.getInputType();
    // Returns the field's declared type, or a Java string type when the input is not an object
    // type or has no field of that name.
    return (input instanceof ObjectType ? ((ObjectType) input).getFieldByName(name) : Optional.<ObjectFieldType>empty())
        .map(ObjectFieldType::getValue)
        .orElseGet(() -> BaseTypeBuilder.create(MetadataFormat.JAVA).stringType().build());
  }
}
