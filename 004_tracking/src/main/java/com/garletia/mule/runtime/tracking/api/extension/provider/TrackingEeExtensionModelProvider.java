/*
 * Builds the tracking extension model once, when the class is initialized, and getExtensionModel
 * returns that same instance each time. It declares the namespace with its URI, the transaction
 * operation with an id, the custom event operation with event name, inherits and meta-data, a
 * global custom event template with name and meta-data, and the enable-default-events component
 * annotation.
 */
package com.garletia.mule.runtime.tracking.api.extension.provider;

import static com.garletia.mule.runtime.tracking.api.event.ServerNotifications.TRACKING_NAMESPACE_URI;
import static com.garletia.mule.runtime.tracking.internal.config.TrackingComponentBuildingDefinitionProvider.CUSTOM_EVENT;
import static com.garletia.mule.runtime.tracking.internal.config.TrackingComponentBuildingDefinitionProvider.CUSTOM_EVENT_TEMPLATE;
import static com.garletia.mule.runtime.tracking.internal.config.TrackingComponentBuildingDefinitionProvider.TRACKING_NAMESPACE;
import static com.garletia.mule.runtime.tracking.internal.config.TrackingComponentBuildingDefinitionProvider.TRANSACTION;

import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.extension.api.model.ExtensionModelBuilder;

/**
 * The extension model of the tracking namespace: the elements its DSL defines and the annotation that enables the
 * default events of a flow or component.
 */
public final class TrackingEeExtensionModelProvider {

  private static final ExtensionModel EXTENSION_MODEL = new ExtensionModelBuilder("tracking")
      .withNamespace(TRACKING_NAMESPACE, TRACKING_NAMESPACE_URI)
      .withOperation(TRANSACTION, "id")
      .withOperation(CUSTOM_EVENT, "event-name", "inherits", "meta-data")
      .withGlobalElement(CUSTOM_EVENT_TEMPLATE, "name", "meta-data")
      .withComponentAnnotation("enable-default-events")
      .build();

  /**
   * Private, so the class is used only through its static accessor.
   */
  private TrackingEeExtensionModelProvider() {}

  public static ExtensionModel getExtensionModel() {
    return EXTENSION_MODEL;
  }
}
