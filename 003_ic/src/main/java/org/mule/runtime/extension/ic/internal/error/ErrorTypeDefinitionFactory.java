/*
 * Resolves an error kind to an ErrorTypeDefinition. It builds a parser chain with
 * ConnectivityErrorModelParserFactory and converts that chain, parents first, into MuleErrors
 * constants or DynamicErrorTypeDefinition objects. A resolved type is kept only if the extension
 * declares an error model with that type name; otherwise the range-based default chain for the
 * kind is used.
 */
package org.mule.runtime.extension.ic.internal.error;

import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.meta.model.error.ErrorModel;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;
import org.mule.runtime.extension.api.loader.parser.ErrorModelParser;
import org.mule.runtime.extension.ic.internal.parser.ConnectivityErrorModelParser;
import org.mule.runtime.extension.ic.internal.utils.StringUtils;

public class ErrorTypeDefinitionFactory {

  private ErrorTypeDefinitionFactory() {}

  public static ErrorTypeDefinition<?> createErrorTypeDefinition(final String extensionName,
                                                                 final String kind,
                                                                 Set<ErrorModel> errorModelSet) {
    if (StringUtils.isNullOrEmpty(kind)) {
      return MuleErrors.ANY;
    }

    final ErrorTypeDefinition<?> errorTypeDefinition = createErrorTypeDefinitionFromCustomLogic(extensionName, kind);

    // Matches on the type string alone, not on the namespace, and errorModelSet must not be null.
    // For example, kind 404 resolving to an undeclared type falls through to the CLIENT_ERROR
    // default.
    for (ErrorModel errorModel : errorModelSet) {
      if (errorModel.getType().equals(errorTypeDefinition.getType())) {
        return errorTypeDefinition;
      }
    }

    final ConnectivityErrorModelParser defaultErrorModelParser =
        ConnectivityErrorModelParserFactory.getDefaultErrorModelParser(kind, extensionName);
    return convertToErrorTypeDefinition(defaultErrorModelParser);
  }

  private static ErrorTypeDefinition<?> createErrorTypeDefinitionFromCustomLogic(String extensionName, String errorKind) {
    final ConnectivityErrorModelParser errorModelParser =
        ConnectivityErrorModelParserFactory.createErrorModelParser(errorKind, extensionName);
    // A null parser, as from the __UNCHECKED marker, maps to MULE ANY.
    return errorModelParser == null ? MuleErrors.ANY : convertToErrorTypeDefinition(errorModelParser);
  }

  private static ErrorTypeDefinition<?> convertToErrorTypeDefinition(ConnectivityErrorModelParser errorModelParser) {
    ErrorTypeDefinition<?> parentErrorType = null;

    Optional<ErrorModelParser> parentParserOptional = errorModelParser.getParent();

    if (parentParserOptional.isPresent()) {
      // The cast holds because the factory builds every parent as a ConnectivityErrorModelParser.
      ConnectivityErrorModelParser parentParser = (ConnectivityErrorModelParser) parentParserOptional.get();
      parentErrorType = ErrorTypeDefinitionFactory.convertToErrorTypeDefinition(parentParser);
    }

    if (errorModelParser.isMuleError()) {
      // A Mule type whose name matches a MuleErrors constant returns that constant, so the parent
      // computed above is dropped for it.
      return getMatchedMuleError(errorModelParser.getType(), parentErrorType);
    }

    return new DynamicErrorTypeDefinition<>(errorModelParser.getType(), parentErrorType);
  }

  private static ErrorTypeDefinition<?> getMatchedMuleError(String errorModelType, ErrorTypeDefinition<?> parentErrorType) {
    final MuleErrors[] values = MuleErrors.values();
    for (MuleErrors muleError : values) {
      if (muleError.name().equals(errorModelType)) {
        return muleError;
      }
    }
    return new DynamicErrorTypeDefinition<>(errorModelType, parentErrorType);
  }

}
