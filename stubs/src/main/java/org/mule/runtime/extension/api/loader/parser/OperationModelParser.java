// Stand-in for the host extension API: the parser of one operation.
package org.mule.runtime.extension.api.loader.parser;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.extension.api.loader.parser.metadata.InputResolverModelParser;
import org.mule.runtime.extension.api.loader.parser.metadata.RoutesChainInputTypesResolverModelParser;
import org.mule.runtime.extension.api.loader.parser.metadata.ScopeChainInputTypeResolverModelParser;
import org.mule.runtime.extension.api.runtime.operation.CompletableComponentExecutorFactory;

public interface OperationModelParser extends ComponentModelParser {

  List<NestedRouteModelParser> getNestedRouteParsers();

  Optional<CompletableComponentExecutorFactory<?>> getExecutor();

  Optional<NestedChainModelParser> getNestedChainParser();

  boolean isBlocking();

  boolean isScope();

  boolean isRouter();

  boolean isAutoPaging();

  boolean hasStreamingConfiguration();

  boolean hasTransactionalAction();

  boolean hasReconnectionStrategy();

  boolean propagatesConnectivityError();

  Optional<ExecutionType> getExecutionType();

  List<InputResolverModelParser> getInputResolverModelParsers();

  Optional<ScopeChainInputTypeResolverModelParser> getScopeChainInputTypeResolverModelParser();

  Optional<RoutesChainInputTypesResolverModelParser> getRoutesChainInputTypesResolverModelParser();
}
