/*
 * Declares the optional proxyConfig parameter, whose type is the metadata model of HttpProxyConfig
 * loaded through the extensions type loader. It fills in the core parser details itself and
 * overrides the layout, DSL, display and model-property defaults. As a result the parameter
 * appears on a Proxy tab, is written inline and is marked as synthetic.
 */
package org.mule.runtime.extension.ic.internal.parser;

import java.util.List;
import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.ParameterDslConfiguration;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.display.LayoutModel;
import org.mule.runtime.api.meta.model.parameter.ParameterRole;
import org.mule.runtime.extension.api.declaration.type.DefaultExtensionsTypeLoaderFactory;
import org.mule.runtime.extension.api.property.SyntheticModelModelProperty;
import org.mule.runtime.extension.ic.internal.runtime.connection.HttpProxyConfig;

public class ProxyParser implements ParameterModelParserWithDefaults {

  /**
   * Each instance loads the type anew with this class's class loader, so HttpProxyConfig must be
   * reachable from that loader.
   */
  private final MetadataType proxyType = new DefaultExtensionsTypeLoaderFactory()
      .createTypeLoader(ProxyParser.class.getClassLoader()).load(HttpProxyConfig.class);
  private static final String DISPLAY_NAME = "Proxy config";
  private static final String TAB_NAME = "Proxy";
  private static final String PARAMETER_NAME = "proxyConfig";

  @Override
  public String getName() {
    return PARAMETER_NAME;
  }

  @Override
  public String getDescription() {
    return "Reusable configuration element for outbound connections through a proxy";
  }

  @Override
  public org.mule.metadata.api.model.MetadataType getType() {
    return proxyType;
  }

  @Override
  public boolean isRequired() {
    return false;
  }

  @Override
  public ParameterRole getRole() {
    return ParameterRole.BEHAVIOUR;
  }

  @Override
  public ExpressionSupport getExpressionSupport() {
    // Together with isRequired returning false, this lets a proxy config be omitted or given as an
    // expression.
    return ExpressionSupport.SUPPORTED;
  }

  @Override
  public Optional<LayoutModel> getLayoutModel() {
    return Optional.ofNullable(LayoutModel.builder()
        .tabName(TAB_NAME)
        .build());
  }

  @Override
  public Optional<ParameterDslConfiguration> getDslConfiguration() {
    // The proxy can only be declared inline inside its owner, never as a top-level element or by
    // reference.
    return Optional.of(ParameterDslConfiguration.builder().allowsInlineDefinition(true).allowTopLevelDefinition(false)
        .allowsReferences(false).build());
  }

  @Override
  public List<ModelProperty> getAdditionalModelProperties() {
    // Marked synthetic through SyntheticModelModelProperty, the only extra model property this
    // parameter carries.
    return List.of(new SyntheticModelModelProperty());
  }

  @Override
  public Optional<DisplayModel> getDisplayModel() {
    return Optional.ofNullable(DisplayModel.builder()
        .displayName(DISPLAY_NAME)
        .build());
  }

}
