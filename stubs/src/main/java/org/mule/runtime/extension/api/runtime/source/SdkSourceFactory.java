// Stand-in for the host extension API: creates the message source of a source model.
package org.mule.runtime.extension.api.runtime.source;

import org.mule.runtime.api.functional.Either;

@SuppressWarnings("rawtypes")
public interface SdkSourceFactory {

  Either<org.mule.sdk.api.runtime.source.Source, Source> createMessageSource();

  Source<?, ?> createMessageSource(SourceFactoryContext context);
}
