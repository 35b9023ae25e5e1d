/*
 * Builds parameter group parsers from a serialized input type. Each field of an object input
 * becomes a parameter, linked to a value provider and an input metadata resolver when the
 * resolved-provider map names that field. Connections also get a proxy parameter. Parameters are
 * then put either all into one named group or into one group per parameter, collected in the
 * caller's map. The group and parameter classes here are private value holders with fixed
 * defaults.
 */
package org.mule.runtime.extension.ic.internal.parser.utils;

import com.garletia.connectivity.mule.persistence.model.MuleConnectorSerializableModel;
import com.garletia.connectivity.mule.persistence.model.MuleMetadataProviderSerializableModel;
import com.garletia.connectivity.mule.persistence.model.MuleValueProviderSerializableModel;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedObjectFieldSelector;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedProviderReference;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedProviderReferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.annotation.DescriptionAnnotation;
import org.mule.metadata.api.annotation.LabelAnnotation;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.parameter.ParameterRole;
import org.mule.runtime.extension.api.loader.parser.ParameterGroupModelParser;
import org.mule.runtime.extension.api.loader.parser.ParameterModelParser;
import org.mule.runtime.extension.api.loader.parser.ValueProviderModelParser;
import org.mule.runtime.extension.api.loader.parser.metadata.InputResolverModelParser;
import org.mule.runtime.extension.ic.internal.parser.ConnectivityInputResolverModelParser;
import org.mule.runtime.extension.ic.internal.parser.ConnectivityValueProviderParser;
import org.mule.runtime.extension.ic.internal.parser.ParameterGroupModelParserWithDefaults;
import org.mule.runtime.extension.ic.internal.parser.ParameterModelParserWithDefaults;
import org.mule.runtime.extension.ic.internal.parser.ProxyParser;

/**
 * Turns the fields of a serialized input type into parameter parsers.
 */
public final class ModelParserUtils {

  private ModelParserUtils() {}

  /**
   * Builds the parameter groups of one component or connection.
   *
   * @param connectorModel    the connector, whose value providers the resolved providers name
   * @param inputType         the input type; each field of an object type becomes a parameter
   * @param groups            receives the groups by name, in the order they are made
   * @param groupName         the group of every parameter; when null, each parameter gets a group named after it
   * @param isConnection      whether these are connection parameters, which also get the proxy parameter
   * @param paramsToOmit      fields that become no parameter
   * @param resolvedProviders value and metadata providers by the field they serve
   * @param componentName     the component whose metadata resolvers these are (null when there are none)
   */
  public static List<ParameterGroupModelParser> getParameterGroupParser(MuleConnectorSerializableModel connectorModel,
                                                                        MetadataType inputType,
                                                                        Map<String, ParameterGroupModelParser> groups,
                                                                        String groupName,
                                                                        boolean isConnection,
                                                                        List<String> paramsToOmit,
                                                                        Map<SerializedObjectFieldSelector, SerializedProviderReferences> resolvedProviders,
                                                                        String componentName) {
    // Parameters are collected first and grouped afterwards, so the proxy parameter follows the
    // same grouping rule as the fields.
    List<ParameterModelParser> parameters = new ArrayList<>();
    // An input that is not an object type yields no field parameters, though a connection still
    // gets the proxy parameter.
    if (inputType instanceof ObjectType) {
      for (ObjectFieldType field : ((ObjectType) inputType).getFields()) {
        // Only the local part of the field key's qualified name is used, so keys differing only by
        // namespace get the same name.
        String name = field.getKey().getName().getLocalPart();
        if (!paramsToOmit.contains(name)) {
          // The references are looked up once per field and shared by the value provider and
          // metadata provider lookups below.
          Optional<SerializedProviderReferences> references = findReferences(resolvedProviders, name);
          // A value provider reference must name one of the connector's value providers, or
          // building fails. An input resolver is made only when componentName is not null;
          // otherwise the metadata reference is dropped.
          parameters.add(new FieldParameterParser(field, name,
                                                  references.flatMap(SerializedProviderReferences::getValueProviderReference)
                                                      .map(ref -> valueProviderParser(connectorModel, ref)),
                                                  references.flatMap(SerializedProviderReferences::getMetadataProviderReference)
                                                      .filter(ref -> componentName != null)
                                                      .map(ref -> new ConnectivityInputResolverModelParser(name, componentName,
                                                                                                         new MuleMetadataProviderSerializableModel(ref.getName()),
                                                                                                         ref.getArguments()))));
        }
      }
    }
    if (isConnection) {
      // ProxyParser is added after all fields, so it is the last parameter.
      parameters.add(new ProxyParser());
    }
    for (ParameterModelParser parameter : parameters) {
      // With groupName "General", all parameters share one group. With null, fields host and port
      // give groups host and port. A group already in the map under that name receives the
      // parameter instead of a new one. Any such existing entry must be a Group made here, or the
      // cast throws ClassCastException.
      String name = groupName != null ? groupName : parameter.getName();
      ((Group) groups.computeIfAbsent(name, Group::new)).parameters.add(parameter);
    }
    // Returns every group in the map, including any present before the call. They come in the
    // map's iteration order, which is insertion order for the LinkedHashMap the executable parser
    // passes.
    return new ArrayList<>(groups.values());
  }

  private static Optional<SerializedProviderReferences> findReferences(Map<SerializedObjectFieldSelector, SerializedProviderReferences> resolvedProviders,
                                                                       String fieldName) {
    // Only single-element selectors whose element equals the field name match, so a deeper path
    // such as [address, city] never matches a top-level field. The first match in the map's
    // iteration order wins.
    return resolvedProviders.entrySet().stream()
        .filter(e -> e.getKey().getPath().length == 1 && e.getKey().getPath()[0].equals(fieldName))
        .map(Map.Entry::getValue)
        .findFirst();
  }

  private static ValueProviderModelParser valueProviderParser(MuleConnectorSerializableModel connectorModel,
                                                              SerializedProviderReference reference) {
    // The connector's value provider is found by name. An unknown name throws
    // IllegalArgumentException and aborts building all groups.
    MuleValueProviderSerializableModel valueProvider = connectorModel.getValueProviders().stream()
        .filter(vp -> vp.getName().equals(reference.getName()))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Unknown value provider '" + reference.getName() + "'"));
    return new ConnectivityValueProviderParser(valueProvider, reference.getArguments());
  }

  /**
   * A mutable group whose parameter list is filled by getParameterGroupParser after construction.
   * getParameterParsers returns that list as is, and the description is always empty.
   */
  private static final class Group implements ParameterGroupModelParserWithDefaults {

    private final String name;
    private final List<ParameterModelParser> parameters = new ArrayList<>();

    private Group(String name) {
      this.name = name;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getDescription() {
      return "";
    }

    @Override
    public List<ParameterModelParser> getParameterParsers() {
      return parameters;
    }
  }

  /**
   * A parameter backed by one object field. Its type, required flag, description and label are
   * read from the field. Its role is always behaviour and expressions are always supported. The
   * provider links are fixed when it is built.
   */
  private static final class FieldParameterParser implements ParameterModelParserWithDefaults {

    private final ObjectFieldType field;
    private final String name;
    private final Optional<ValueProviderModelParser> valueProvider;
    private final Optional<InputResolverModelParser> inputResolver;

    private FieldParameterParser(ObjectFieldType field, String name, Optional<ValueProviderModelParser> valueProvider,
                                 Optional<InputResolverModelParser> inputResolver) {
      this.field = field;
      this.name = name;
      this.valueProvider = valueProvider;
      this.inputResolver = inputResolver;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getDescription() {
      return AnnotationUtils.findAnnotation(field.getAnnotations(), DescriptionAnnotation.class)
          .map(DescriptionAnnotation::getValue).orElse("");
    }

    @Override
    public MetadataType getType() {
      return field.getValue();
    }

    @Override
    public boolean isRequired() {
      return field.isRequired();
    }

    @Override
    public ParameterRole getRole() {
      return ParameterRole.BEHAVIOUR;
    }

    @Override
    public ExpressionSupport getExpressionSupport() {
      return ExpressionSupport.SUPPORTED;
    }

    @Override
    public Optional<DisplayModel> getDisplayModel() {
      // A display model exists only when the field has a label. Its summary repeats the
      // description, which may be empty.
      return AnnotationUtils.findAnnotation(field.getAnnotations(), LabelAnnotation.class)
          .map(label -> DisplayModel.builder().displayName(label.getValue()).summary(getDescription()).build());
    }

    @Override
    public Optional<ValueProviderModelParser> getValueProviderModelParser() {
      return valueProvider;
    }

    @Override
    public Optional<InputResolverModelParser> getInputResolverModelParser() {
      return inputResolver;
    }

    @Override
    public java.util.Set<String> getSemanticTerms() {
      // This is always empty, because getSemanticTerms ignores the annotations it is given.
      return AnnotationUtils.getSemanticTerms(field.getAnnotations());
    }
  }
}
