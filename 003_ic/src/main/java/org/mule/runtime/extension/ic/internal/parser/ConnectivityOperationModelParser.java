/*
 * Describes one operation to the SDK from its serialized model, inheriting parameter handling from
 * the executable base class. The output type comes from the model, with a flag set when
 * output-resolved providers exist. Attributes are void for paginated operations, and otherwise an
 * object with a single status-code string field. Pagination drives streaming, auto paging and
 * streaming configuration together. Errors are built from the model's error list under the
 * upper-cased extension namespace, and input resolvers are gathered from the parameters of every
 * group.
 */
package org.mule.runtime.extension.ic.internal.parser;

import com.garletia.connectivity.mule.persistence.model.MuleConnectorSerializableModel;
import com.garletia.connectivity.mule.persistence.model.MuleErrorSerializableModel;
import com.garletia.connectivity.mule.persistence.model.MuleOperationSerializableModel;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.extension.api.loader.parser.ErrorModelParser;
import org.mule.runtime.extension.api.loader.parser.NestedChainModelParser;
import org.mule.runtime.extension.api.loader.parser.NestedRouteModelParser;
import org.mule.runtime.extension.api.loader.parser.OperationModelParser;
import org.mule.runtime.extension.api.loader.parser.OutputModelParser;
import org.mule.runtime.extension.api.loader.parser.ParameterModelParser;
import org.mule.runtime.extension.api.loader.parser.metadata.InputResolverModelParser;
import org.mule.runtime.extension.api.loader.parser.metadata.RoutesChainInputTypesResolverModelParser;
import org.mule.runtime.extension.api.loader.parser.metadata.ScopeChainInputTypeResolverModelParser;
import org.mule.runtime.extension.api.runtime.operation.CompletableComponentExecutorFactory;
import org.mule.runtime.extension.ic.internal.error.ConnectivityErrorModelParserFactory;
import org.mule.runtime.extension.ic.internal.parser.utils.AnnotationUtils;
import org.mule.runtime.extension.ic.internal.runtime.operation.OperationExecutorFactory;
import org.mule.runtime.extension.ic.internal.utils.Constants;

/**
 * An `OperationModelParser` that returns the model of the
 * operations of the extension.
 */
public class ConnectivityOperationModelParser
  extends ConnectivityExecutableModelParser<MuleOperationSerializableModel>
  implements OperationModelParser {

  private final Set<TypeAnnotation> annotations;
  private final String extensionNamespace;

  public ConnectivityOperationModelParser(MuleConnectorSerializableModel muleConnectorSerializableModel, MuleOperationSerializableModel muleOperationSerializableModel, String extensionNamespace) {
    super(muleConnectorSerializableModel, muleOperationSerializableModel);
    this.extensionNamespace = extensionNamespace;
    // The annotations are read from the operation's input type once and used only for semantic
    // terms.
    this.annotations = muleOperationSerializableModel.getInputType().getAnnotations();
  }

  @Override
  public OutputModelParser getOutputType() {
    MetadataType originalOutputType = model.getOutputType();
    // The flag is true when the model lists at least one output-resolved provider. That list must
    // be non-null.
    return new ConnectivityOutputModelParser(originalOutputType,!model.getOutputResolvedProviders().isEmpty());
  }

  @Override
  public OutputModelParser getAttributesOutputType() {
    // Paginated operations report a Java void attributes type, while others get the status-code
    // object. The second flag is false in both cases.
    MetadataType attributesType = model.isPaginated() ?
      BaseTypeBuilder.create(MetadataFormat.JAVA).voidType().build() :
      getAttributesType();
    return new ConnectivityOutputModelParser(attributesType, false);
  }

  @Override
  public List<NestedRouteModelParser> getNestedRouteParsers() {
    return List.of();
  }

  @Override
  public Optional<CompletableComponentExecutorFactory<?>> getExecutor() {
    // Each call creates a new executor factory over the same operation model.
    return Optional.of(new OperationExecutorFactory(model));
  }

  @Override
  public Optional<NestedChainModelParser> getNestedChainParser() {
    return Optional.empty();
  }

  @Override
  public boolean isBlocking() {
    // Always reported as blocking.
    return true;
  }

  @Override
  public boolean isScope() {
    return false;
  }

  @Override
  public boolean isRouter() {
    return false;
  }

  @Override
  public boolean supportsStreaming() {
    // Streaming, auto paging and streaming configuration all follow isPaginated, so enabling
    // pagination in the model turns on all three at once.
    return model.isPaginated();
  }

  @Override
  public boolean isAutoPaging() {
    return model.isPaginated();
  }

  @Override
  public boolean hasStreamingConfiguration() {
    // Delegating to supportsStreaming keeps the two answers in step.
    return supportsStreaming();
  }

  @Override
  public boolean hasTransactionalAction() {
    return false;
  }

  @Override
  public boolean hasReconnectionStrategy() {
    return false;
  }

  @Override
  public boolean propagatesConnectivityError() {
    return false;
  }

  @Override
  public Optional<ExecutionType> getExecutionType() {
    return Optional.empty();
  }

  @Override
  public Optional<DisplayModel> getDisplayModel() {
    // Only the model's display name is copied. No summary or description is set.
    return Optional.ofNullable(DisplayModel.builder().displayName(model.getDisplayName()).build());
  }

  @Override
  public List<ErrorModelParser> getErrorModelParsers() {
    return getErrorModelParsersList();
  }

  @Override
  public List<InputResolverModelParser> getInputResolverModelParsers() {
    // Walks every parameter of every group in order and keeps only those that declare an input
    // resolver. The result is empty when none do.
    return getParameterGroupModelParsers().stream()
      .flatMap(parameterGroup -> parameterGroup.getParameterParsers().stream())
      .map(ParameterModelParser::getInputResolverModelParser)
      .filter(Optional::isPresent)
      .map(Optional::get)
      .collect(Collectors.toList());
  }

  @Override
  public Optional<ScopeChainInputTypeResolverModelParser> getScopeChainInputTypeResolverModelParser() {
    return Optional.empty();
  }

  @Override
  public Optional<RoutesChainInputTypesResolverModelParser> getRoutesChainInputTypesResolverModelParser() {
    return Optional.empty();
  }

  @Override
  public Set<String> getSemanticTerms() {
    return AnnotationUtils.getSemanticTerms(annotations);
  }

  private List<ErrorModelParser> getErrorModelParsersList() {
    List<MuleErrorSerializableModel> errorModels = model.getErrorModelList();
    // The namespace is upper-cased with the root locale, so "myapi" becomes "MYAPI" for the error
    // types.
    List<ConnectivityErrorModelParser> errorParsers = ConnectivityErrorModelParserFactory.createErrorModelParsers(errorModels, extensionNamespace.toUpperCase(Locale.ROOT));
    // Each element is cast to the interface type because a List of the concrete parser type cannot
    // be returned as a List of ErrorModelParser.
    return errorParsers.stream().map(ErrorModelParser.class::cast).collect(Collectors.toList());
  }

  private MetadataType getAttributesType() {
    // Builds a new Java object type on each call, with one field keyed by the status-code constant
    // and a string value.
    ObjectTypeBuilder objectBuilder = new BaseTypeBuilder(MetadataFormat.JAVA).objectType();
    objectBuilder.addField().key(Constants.STATUS_CODE).value(getStringType());
    return objectBuilder.build();
  }

  private MetadataType getStringType() {
    return new BaseTypeBuilder(MetadataFormat.JAVA).stringType().build();
  }

}
