/*
 * Answers the SDK's questions about one connection provider by reading its serialized model,
 * keeping the owning connector model for building parameter groups. Description, label and
 * semantic terms come from the annotations on the provider's input type, which are read once in
 * the constructor. Parameters come from the same input type through a shared helper, which is also
 * given a list of names built from the authentication type. OAuth support is declared through a
 * model property holding one grant type chosen by authentication type. Runtime connections come
 * from a factory wrapping the serialized model, and most other capabilities are reported as absent
 * or fixed.
 */
package org.mule.runtime.extension.ic.internal.parser;

import com.garletia.connectivity.mule.persistence.model.MuleConnectorSerializableModel;
import com.garletia.connectivity.mule.persistence.model.connection.HttpAuthenticationType;
import com.garletia.connectivity.mule.persistence.model.connection.MuleConnectionProviderSerializableModel;
import com.garletia.connectivity.mule.persistence.model.connection.oauth.OAuth2AuthCodeAuthenticationType;
import com.garletia.connectivity.mule.persistence.model.connection.oauth.OAuth2ClientCredentialsAuthenticationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.mule.metadata.api.annotation.DescriptionAnnotation;
import org.mule.metadata.api.annotation.LabelAnnotation;
import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.runtime.api.meta.model.ExternalLibraryModel;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.connection.ConnectionManagementType;
import org.mule.runtime.api.meta.model.deprecated.DeprecationModel;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;
import org.mule.runtime.extension.api.connectivity.oauth.OAuthGrantType;
import org.mule.runtime.extension.api.connectivity.oauth.OAuthModelProperty;
import org.mule.runtime.extension.api.loader.parser.ConnectionProviderModelParser;
import org.mule.runtime.extension.api.loader.parser.MinMuleVersionParser;
import org.mule.runtime.extension.api.loader.parser.ParameterGroupModelParser;
import org.mule.runtime.extension.api.loader.parser.StereotypeModelFactory;
import org.mule.runtime.extension.api.runtime.connectivity.ConnectionProviderFactory;
import org.mule.runtime.extension.ic.internal.loader.property.OAuthGrantTypeFactory;
import org.mule.runtime.extension.ic.internal.parser.utils.AnnotationUtils;
import org.mule.runtime.extension.ic.internal.parser.utils.ModelParserUtils;
import org.mule.runtime.extension.ic.internal.runtime.connection.ConnectivityConnectionProviderFactory;

/**
 * An `ConnectionProviderModelParser` that returns the model of the
 * Connections of the extension.
 */
public class ConnectivityConnectionProviderModelParser implements ConnectionProviderModelParser {

  private final MuleConnectorSerializableModel muleConnectorSerializableModel;
  private final MuleConnectionProviderSerializableModel muleConnectionProviderSerializableModel;

  /**
   * Cached input-type annotations, shared by getDescription, getDisplayModel and getSemanticTerms.
   */
  private final Set<TypeAnnotation> annotations;

  public ConnectivityConnectionProviderModelParser(MuleConnectorSerializableModel muleConnectorSerializableModel, MuleConnectionProviderSerializableModel muleConnectionProviderSerializableModel) {
    this.muleConnectorSerializableModel = muleConnectorSerializableModel;
    this.muleConnectionProviderSerializableModel = muleConnectionProviderSerializableModel;
    // The provider model and its input type must be non-null, or construction fails with a
    // NullPointerException.
    this.annotations = muleConnectionProviderSerializableModel.getInputType().getAnnotations();
  }

  @Override
  public String getName() {
    return muleConnectionProviderSerializableModel.getName();
  }

  @Override
  public String getDescription() {
    // Yields an empty string rather than an absent value when no description annotation exists.
    return AnnotationUtils.findAnnotation(annotations, DescriptionAnnotation.class)
      .map(DescriptionAnnotation::getValue)
      .orElse("");
  }

  @Override
  public List<ParameterGroupModelParser> getParameterGroupModelParsers() {
    // The provider's whole input type goes through the shared helper under the group name
    // "General", with a fresh HashMap on each call, the names from paramsToOmit, an empty map and
    // a null final argument.
    return ModelParserUtils.getParameterGroupParser(muleConnectorSerializableModel, muleConnectionProviderSerializableModel.getInputType(), new HashMap<>(),  "General", true, paramsToOmit(muleConnectionProviderSerializableModel), Map.of(), null);
  }

  @Override
  public List<ExternalLibraryModel> getExternalLibraryModels() {
    return List.of();
  }

  @Override
  public ConnectionManagementType getConnectionManagementType() {
    // Declares no pooling or caching management for the connections this provider creates.
    return ConnectionManagementType.NONE;
  }

  @Override
  public Optional<ConnectionProviderFactory<?>> getConnectionProviderFactory() {
    // A new factory wrapping the serialized provider model is created on every call.
    return Optional.of(new ConnectivityConnectionProviderFactory(muleConnectionProviderSerializableModel));
  }

  @Override
  public boolean supportsConnectivityTesting() {
    // Connectivity testing is offered exactly when the serialized model defines a test connection.
    return muleConnectionProviderSerializableModel.getTestConnection()!=null;
  }

  @Override
  public boolean supportsXa() {
    return false;
  }

  @Override
  public boolean isExcludedFromConnectivitySchema() {
    return false;
  }

  @Override
  public Optional<OAuthModelProperty> getOAuthModelProperty() {
    // The two branches are exclusive, so the list holds at most one grant type. Any other
    // authentication type leaves it empty, and then no OAuth property is declared.
    List<OAuthGrantType> grantTypes = new LinkedList<>();
    if (muleConnectionProviderSerializableModel.getAuthenticationType() instanceof OAuth2ClientCredentialsAuthenticationType authTypeCc) {
      grantTypes.add(OAuthGrantTypeFactory.createClientCredentialsGrantType(authTypeCc));
    }
    else if (muleConnectionProviderSerializableModel.getAuthenticationType() instanceof OAuth2AuthCodeAuthenticationType authTypeAc) {
      grantTypes.add(OAuthGrantTypeFactory.createAuthorizationCodeGrantType(authTypeAc));
    }
    return grantTypes.isEmpty() ? Optional.empty() : Optional.of(new OAuthModelProperty(grantTypes));
  }

  @Override
  public List<ModelProperty> getAdditionalModelProperties() {
    return List.of();
  }

  @Override
  public Optional<DeprecationModel> getDeprecationModel() {
    return Optional.empty();
  }

  @Override
  public Optional<DisplayModel> getDisplayModel() {
    Optional<String> displayName = AnnotationUtils.findAnnotation(annotations, LabelAnnotation.class)
      .map(LabelAnnotation::getValue);
    Optional<String> description = AnnotationUtils.findAnnotation(annotations, DescriptionAnnotation.class)
      .map(DescriptionAnnotation::getValue);

    // With neither a label nor a description annotation there is no display model. Otherwise the
    // builder sets only the values present, and the description doubles as the summary.
    if (!displayName.isPresent() && !description.isPresent()) {
      return Optional.empty();
    }

    DisplayModel.DisplayModelBuilder builder = DisplayModel.builder();
    displayName.ifPresent(builder::displayName);
    description.ifPresent(builder::summary);

    return Optional.of(builder.build());
  }

  @Override
  public Optional<MinMuleVersionParser> getResolvedMinMuleVersion() {
    return Optional.empty();
  }

  @Override
  public Set<String> getSemanticTerms() {
    return AnnotationUtils.getSemanticTerms(annotations);
  }

  @Override
  public Optional<StereotypeModel> getStereotype(StereotypeModelFactory factory) {
    return Optional.empty();
  }

  /**
   * Returns a mutable list that is empty unless the authentication type name begins with the
   * oauth2 constant's name. In that case it holds the single name "accessToken". A null type name
   * fails here.
   */
  private List<String> paramsToOmit(MuleConnectionProviderSerializableModel muleConnectionProviderSerializableModel) {
    String INPUT_FIELD_ACCESS_TOKEN = "accessToken";
    List<String> paramsToBeRemoved = new ArrayList<>();
    if (muleConnectionProviderSerializableModel.getAuthenticationTypeName().startsWith(HttpAuthenticationType.Type.oauth2.name())) {
      paramsToBeRemoved.add(INPUT_FIELD_ACCESS_TOKEN);
    }
    return paramsToBeRemoved;
  }

}
