/*
 * Finds the ExtensionModelLoader whose id is LOADER_ID among the loaders offered by every
 * ExtensionModelLoaderProvider that ServiceLoader finds. It loads the connector model at the path
 * given as the first argument, or at SAMPLE_MODEL, and prints it. ConnectivityRunExample reuses
 * load and SAMPLE_MODEL. print walks each configuration's connection providers, operations and
 * sources, printing each one's parameters and each operation's declared errors, and ends with all
 * the extension's error types.
 */
package examples.connectivity;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.extension.api.connectivity.oauth.OAuthModelProperty;
import org.mule.runtime.extension.api.loader.ExtensionLoadingContext;
import org.mule.runtime.extension.api.loader.ExtensionModelLoader;
import org.mule.runtime.extension.api.loader.ExtensionModelLoaderProvider;
import org.mule.runtime.extension.api.property.RuntimeFactoryModelProperty;

/**
 * Plays the host's part for the connectivity extension's loader: finds the loader through ServiceLoader
 * by its id, loads a connector model (the sample on the class path, or the file given as the first argument) and
 * prints the extension model.
 */
public class ConnectivityModelExample {

  /**
   * This is compared exactly against each loader's getId; if no loader matches, load throws.
   */
  static final String LOADER_ID = "interpreted-connectivity";
  /**
   * This is a class-path-relative path, passed unchanged as the modulePath property of the loading
   * context.
   */
  static final String SAMPLE_MODEL = "connectivity/petstore.json";

  public static void main(String[] args) {
    ExtensionModel extension = load(args.length > 0 ? args[0] : SAMPLE_MODEL);
    print(extension);
  }

  /** Finds the loader by its id through ServiceLoader and loads the connector model at the given path. */
  public static ExtensionModel load(String modelPath) {
    // Providers are instantiated as the loop reaches them. The first loader with a matching id
    // wins, even if a later provider offers another loader with the same id.
    for (ExtensionModelLoaderProvider provider : ServiceLoader.load(ExtensionModelLoaderProvider.class)) {
      for (ExtensionModelLoader loader : provider.getExtensionModelLoaders()) {
        if (loader.getId().equals(LOADER_ID)) {
          System.out.println("Loader '" + LOADER_ID + "' found through " + provider.getClass().getName());
          // The loader gets this class's class loader and a property map whose only entry is
          // modulePath.
          return loader.loadExtensionModel(new ExtensionLoadingContext(ConnectivityModelExample.class.getClassLoader(),
                                                                       Map.of("modulePath", modelPath)));
        }
      }
    }
    // This is reached when no provider found on the class path offers a loader with the id,
    // including when none is registered at all.
    throw new IllegalStateException("No extension model loader with id '" + LOADER_ID + "'");
  }

  static void print(ExtensionModel extension) {
    System.out.println("Extension " + extension.getName() + " (vendor " + extension.getVendor() + ", category "
        + extension.getCategory() + ", prefix " + extension.getXmlDslModel().getPrefix() + ", namespace "
        + extension.getXmlDslModel().getNamespace() + ")");
    for (ConfigurationModel config : extension.getConfigurationModels()) {
      System.out.println("Configuration " + config.getName() + ": " + config.getDescription());
      for (ConnectionProviderModel provider : config.getConnectionProviders()) {
        // The OAuth suffix appears only when the provider carries an OAuthModelProperty, and it
        // lists that property's grant types.
        System.out.println("  Connection provider " + provider.getName() + " (connectivity test: "
            + provider.supportsConnectivityTesting() + ")"
            + provider.getModelProperty(OAuthModelProperty.class).map(p -> " OAuth " + p.getGrantTypes()).orElse(""));
        printParameters(provider);
      }
      for (ComponentModel operation : config.getOperationModels()) {
        // " (dynamic)" comes from hasDynamicType on the output, and ", paged" comes from
        // supportsStreaming.
        System.out.println("  Operation " + operation.getName() + " -> " + operation.getOutput().getType()
            + (operation.getOutput().hasDynamicType() ? " (dynamic)" : "") + (operation.supportsStreaming() ? ", paged" : ""));
        printParameters(operation);
        printErrors(operation);
      }
      for (ComponentModel source : config.getSourceModels()) {
        System.out.println("  Source " + source.getName() + " -> " + source.getOutput().getType());
        printParameters(source);
      }
    }
    // Error types are sorted by their toString text, so the printed order does not follow the
    // model's collection order.
    System.out.println("Error types: " + extension.getErrorModels().stream().map(Object::toString).sorted()
        .collect(Collectors.joining(", ")));
  }

  private static void printParameters(ParameterizedModel model) {
    for (ParameterModel parameter : model.getAllParameterModels()) {
      // "dynamic type" is shown when the parameter carries an InputTypeResolver through
      // RuntimeFactoryModelProperty, and "values from" when it has a value provider model.
      System.out.println("    parameter " + parameter.getName() + ": " + parameter.getType()
          + (parameter.isRequired() ? ", required" : "")
          + parameter.getValueProviderModel().map(v -> ", values from '" + v.getProviderId() + "'").orElse("")
          + (RuntimeFactoryModelProperty.find(parameter, InputTypeResolver.class).isPresent() ? ", dynamic type" : ""));
    }
  }

  private static void printErrors(ComponentModel model) {
    // Components with no declared errors print no errors line.
    if (!model.getErrorModels().isEmpty()) {
      System.out.println("    errors: " + model.getErrorModels().stream().map(e -> e.getNamespace() + ":" + e.getType())
          .collect(Collectors.joining(", ")));
    }
  }
}
