/*
 * Turns declared error kinds, which are either HTTP status codes or names, into
 * ConnectivityErrorModelParser chains in which each parser links to its parent type. A numeric
 * kind is mapped to a status name, and its parent chain is picked by status range. Any other name
 * hangs under MULE ANY unless it names a ConnectivityError constant. createErrorModelParsers puts
 * every predefined ConnectivityError type first, then adds the declared kinds whose type name has
 * not been seen yet.
 */
package org.mule.runtime.extension.ic.internal.error;

import com.garletia.connectivity.mule.persistence.model.MuleErrorSerializableModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;
import org.mule.runtime.extension.ic.internal.parser.ConnectivityErrorModelParser;
import org.mule.runtime.extension.ic.internal.utils.StringUtils;

public class ConnectivityErrorModelParserFactory {

  private static final boolean IS_NOT_MULE_ERROR = false;
  private static final boolean IS_NOT_SUPPRESSED = false;

  private ConnectivityErrorModelParserFactory() {}

  public static List<ConnectivityErrorModelParser> createErrorModelParsers(List<MuleErrorSerializableModel> errorModels,
                                                                           final String extensionNamespace) {
    // Null or empty input yields an empty immutable list, so the predefined types are emitted only
    // when at least one kind is declared.
    if (errorModels == null || errorModels.isEmpty()) {
      return List.of();
    }
    List<ConnectivityErrorModelParser> errorModelParsers = new ArrayList<>();
    final Set<String> seenErrorTypes = new LinkedHashSet<>();
    errorModelParsers.addAll(getAllPreDefinedErrorModelParser(extensionNamespace));
    // The seen set starts with the predefined type names, so a declared kind that repeats one of
    // them, or repeats an earlier kind, is skipped.
    errorModelParsers.forEach(parser -> seenErrorTypes.add(parser.getType()));

    for (MuleErrorSerializableModel errorModel : errorModels) {
      String errorKind = errorModel.getKind();
      ConnectivityErrorModelParser errorParser = createErrorModelParser(errorKind, extensionNamespace);
      // Deduplicates declared kinds by type name only, against the predefined types too.
      if (errorParser != null && seenErrorTypes.add(errorParser.getType())) {
        errorModelParsers.add(errorParser);
      }
    }

    return errorModelParsers;
  }

  public static ConnectivityErrorModelParser createErrorModelParser(String errorKind, String extensionNamespace) {
    // An empty kind and the __UNCHECKED marker, matched without regard to case, produce no parser,
    // and callers treat null as nothing to declare.
    if (StringUtils.isNullOrEmpty(errorKind) || errorKind.equalsIgnoreCase("__UNCHECKED")) {
      return null;
    }

    // Only kinds that parse as an int count as status codes. A value too large for int, such as
    // 99999999999, fails parseInt and is handled as a plain name.
    if (ErrorMapper.isStatusCode(errorKind)) {
      // Extract the numeric code and get the corresponding status name
      String statusName = ErrorMapper.getHttpStatusName(errorKind);
      // A number that has no HttpStatus constant gets only the range-based default chain, with no
      // type of its own.
      if (statusName == null) {
        // If no status name found, use default handling
        return getDefaultErrorModelParser(errorKind, extensionNamespace);
      }
      // For example, 404 resolves to its status name. If ConnectivityError has no constant of that
      // name, the result is a new type with that name whose parent chain is CLIENT_ERROR, because
      // 404 lies in 400 to 499.
      return createErrorModelParserFromResolvedName(statusName, errorKind, extensionNamespace);
    }
    // Handle non-numeric error kinds directly
    return createErrorModelParserFromResolvedName(errorKind, null, extensionNamespace);
  }

  private static ConnectivityErrorModelParser createErrorModelParserFromResolvedName(String errorTypeName, String errorKind,
                                                                                    String extensionNamespace) {
    ConnectivityError connectivityError = ConnectivityError.fromString(errorTypeName);

    if (connectivityError == null) {
      // On the non-numeric path errorKind is null, so isStatusCode fails and the parent chain is
      // just MULE ANY.
      ConnectivityErrorModelParser parentParser = getDefaultErrorModelParser(errorKind, extensionNamespace);
      return createErrorModelParser(errorTypeName, extensionNamespace, IS_NOT_MULE_ERROR, parentParser);
    } else {
      return createErrorModelParserChain(connectivityError, extensionNamespace);
    }
  }

  /**
   * Picks the chain by range: 400 to 499 gives CLIENT_ERROR, and 500 to 599 gives SERVER_ERROR.
   * Anything else, including null or non-numeric input, gives MULE ANY. For example, 503 yields a
   * SERVER_ERROR chain and 302 yields an ANY chain.
   */
  public static ConnectivityErrorModelParser getDefaultErrorModelParser(String statusCode, String extensionNamespace) {
    ErrorTypeDefinition<?> errorType = ErrorMapper.isStatusCode(statusCode)
        ? ErrorMapper.mapStatusCodeToErrorType(ErrorMapper.getStatusCode(statusCode))
        : MuleErrors.ANY;
    return createErrorModelParserChain(errorType, extensionNamespace);
  }


  private static List<ConnectivityErrorModelParser> getAllPreDefinedErrorModelParser(String extensionNamespace) {
    List<ConnectivityErrorModelParser> errorModelParsers = new ArrayList<>();
    for (ErrorTypeDefinition<ConnectivityError> errorTypeDefinition : ConnectivityError.getErrorTypeList()) {
      errorModelParsers.add(createErrorModelParserChain(errorTypeDefinition, extensionNamespace));
    }
    return errorModelParsers;
  }

  private static ConnectivityErrorModelParser createErrorModelParser(String errorType, String namespace, boolean isMuleError,
                                                                     ConnectivityErrorModelParser parent) {
    // Every parser built here is marked as not suppressed.
    return new ConnectivityErrorModelParser(errorType, namespace, isMuleError, IS_NOT_SUPPRESSED, parent);
  }

  /**
   * Builds the parents first by following getParent recursively, so the returned parser is the
   * leaf of a chain that ends at a type with no parent. MuleErrors entries take the MULE namespace
   * and are flagged as Mule errors, while all others take the extension namespace.
   */
  private static ConnectivityErrorModelParser createErrorModelParserChain(ErrorTypeDefinition<?> errorTypeDefinition,
                                                                          final String extensionNameSpace) {
    final Optional<ErrorTypeDefinition<? extends Enum<?>>> parentErrorTypeDefinition =
        errorTypeDefinition.getParent();
    ConnectivityErrorModelParser parentParser = null;
    if (parentErrorTypeDefinition.isPresent()) {
      parentParser = createErrorModelParserChain(parentErrorTypeDefinition.get(), extensionNameSpace);
    }
    final boolean isMuleError = errorTypeDefinition instanceof MuleErrors;
    final String extensionNamespace = isMuleError ? ConnectivityErrorConstants.MULE_NAMESPACE : extensionNameSpace;
    return createErrorModelParser(errorTypeDefinition.getType(), extensionNamespace, isMuleError, parentParser);
  }
}
