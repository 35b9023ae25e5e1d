/*
 * Describes a polling message source built from a serialized source model, and the constructor
 * accepts only object-typed inputs. The getters report fixed traits: no response, no streaming, no
 * callbacks, void attributes and WAIT back pressure. The runtime instance comes from
 * getSourceFactory, which wraps the model in a ConnectivityPollingSource once a
 * SourceFactoryContext is given. Output type, display name and semantic terms are read from the
 * model, and the semantic terms depend on the input-type check done at construction.
 */
package org.mule.runtime.extension.ic.internal.parser;

import com.garletia.connectivity.mule.persistence.model.MuleConnectorSerializableModel;
import com.garletia.connectivity.mule.persistence.model.MuleSourceSerializableModel;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.ObjectType;
import org.mule.runtime.api.functional.Either;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.extension.api.annotation.source.SourceClusterSupport;
import org.mule.runtime.extension.api.loader.parser.BackPressureModeParser;
import org.mule.runtime.extension.api.loader.parser.OutputModelParser;
import org.mule.runtime.extension.api.loader.parser.SourceModelParser;
import org.mule.runtime.extension.api.runtime.source.BackPressureMode;
import org.mule.runtime.extension.api.runtime.source.SdkSourceFactory;
import org.mule.runtime.extension.api.runtime.source.SourceFactoryContext;
import org.mule.runtime.extension.ic.internal.parser.utils.AnnotationUtils;
import org.mule.runtime.extension.ic.internal.runtime.source.ConnectivityPollingSource;
import org.mule.sdk.api.runtime.source.Source;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectivitySourceModelParser extends ConnectivityExecutableModelParser<MuleSourceSerializableModel>
    implements SourceModelParser {

  protected static final Logger LOGGER = LoggerFactory.getLogger(ConnectivitySourceModelParser.class);

  public ConnectivitySourceModelParser(MuleConnectorSerializableModel connectorModel,
                                       MuleSourceSerializableModel sourceModel) {
    super(connectorModel, sourceModel);

    // The check runs on the argument after the base constructor has received it, so a source whose
    // input is, for example, a string or array type fails with IllegalArgumentException before the
    // parser can be used.
    if (!(sourceModel.getInputType() instanceof ObjectType)) {
      throw new IllegalArgumentException("The input type for mule sources cannot be a non-object type");
    }
  }

  @Override
  public OutputModelParser getOutputType() {
    return new ConnectivityOutputModelParser(this.model.getOutputType(), false);
  }

  @Override
  public OutputModelParser getAttributesOutputType() {

    // These sources produce no attributes, so the attributes output is a Java void type.
    return new ConnectivityOutputModelParser(BaseTypeBuilder.create(MetadataFormat.JAVA)
        .voidType()
        .build(),
                                             false);
  }

  @Override
  public Optional<SourceCallbackModelParser> getOnSuccessCallbackParser() {
    return Optional.empty();
  }

  @Override
  public Optional<SourceCallbackModelParser> getOnErrorCallbackParser() {
    return Optional.empty();
  }

  @Override
  public Optional<SourceCallbackModelParser> getOnTerminateCallbackParser() {
    return Optional.empty();
  }

  @Override
  public Optional<SourceCallbackModelParser> getOnBackPressureCallbackParser() {
    return Optional.empty();
  }

  @Override
  public boolean isPolling() {
    return true;
  }

  @Override
  public Optional<SdkSourceFactory> getSourceFactory() {
    // A factory exists only when the model carries a reference. Without one, an error is logged
    // and the empty Optional tells the caller there is no way to build this source.
    Optional<SdkSourceFactory> maybeSourceFactory = model.getModelReference()
        .map(modelReference -> new SdkSourceFactory() {

          @Override
          public Either<Source, org.mule.runtime.extension.api.runtime.source.Source> createMessageSource() {
            // Only the context-taking variant below works; building without a SourceFactoryContext
            // always fails with UnsupportedOperationException.
            throw new UnsupportedOperationException("UC does not support building mule sources without a SourceFactoryContext");
          }

          @Override
          public org.mule.runtime.extension.api.runtime.source.Source<?, ?> createMessageSource(SourceFactoryContext ctx) {
            // Each call creates a new polling source bound to the given context and this parser's
            // model.
            return new ConnectivityPollingSource(ctx, model);
          }
        });

    if (maybeSourceFactory.isEmpty()) {
      LOGGER.error("Skipping {} since it lacks a model reference", model.getName());
    }

    return maybeSourceFactory;
  }

  @Override
  public boolean emitsResponse() {
    return false;
  }

  @Override
  public boolean supportsStreaming() {
    return false;
  }

  @Override
  public Optional<DisplayModel> getDisplayModel() {
    DisplayModel displayModel = DisplayModel.builder()
        .displayName(model.getDisplayName())
        .build();

    return Optional.of(displayModel);
  }

  @Override
  public Optional<BackPressureModeParser> getBackPressureModeParser() {
    // WAIT is both the default and the only supported mode, so no other back pressure mode is
    // offered.
    return Optional.of(new BackPressureModeParser() {

      @Override
      public BackPressureMode getDefaultMode() {
        return BackPressureMode.WAIT;
      }

      @Override
      public Set<BackPressureMode> getSupportedModes() {
        return Set.of(BackPressureMode.WAIT);
      }
    });
  }

  @Override
  public Optional<SourceClusterSupport> getSourceClusterSupport() {
    // By default the source runs on all cluster nodes.
    return Optional.of(SourceClusterSupport.DEFAULT_ALL_NODES);
  }

  @Override
  public Set<String> getSemanticTerms() {
    return AnnotationUtils.getSemanticTerms(model.getInputType().getAnnotations());
  }

  @Override
  public List<ModelProperty> getAdditionalModelProperties() {
    return List.of();
  }
}
