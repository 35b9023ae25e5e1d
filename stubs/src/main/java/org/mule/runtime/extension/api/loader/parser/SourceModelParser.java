// Stand-in for the host extension API: the parser of one message source.
package org.mule.runtime.extension.api.loader.parser;

import java.util.Optional;

import org.mule.runtime.extension.api.annotation.source.SourceClusterSupport;
import org.mule.runtime.extension.api.runtime.source.SdkSourceFactory;

public interface SourceModelParser extends ComponentModelParser {

  Optional<SourceCallbackModelParser> getOnSuccessCallbackParser();

  Optional<SourceCallbackModelParser> getOnErrorCallbackParser();

  Optional<SourceCallbackModelParser> getOnTerminateCallbackParser();

  Optional<SourceCallbackModelParser> getOnBackPressureCallbackParser();

  boolean isPolling();

  Optional<SdkSourceFactory> getSourceFactory();

  boolean emitsResponse();

  Optional<BackPressureModeParser> getBackPressureModeParser();

  Optional<SourceClusterSupport> getSourceClusterSupport();

  interface SourceCallbackModelParser {
  }
}
