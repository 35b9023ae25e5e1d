/*
 * Tells the DSL parser how to build elements of the tracking namespace. It maps transaction to
 * TransactionMessageProcessor with an id, meta-data to a string map entry, custom-event to
 * EventMessageProcessor with event-name, inherits and meta-data children, and
 * custom-event-template to EventTemplate with meta-data children. An embedded license check runs
 * when the provider is constructed, before any definitions can be requested.
 */
package com.garletia.mule.runtime.tracking.internal.config;

import static org.mule.runtime.dsl.api.component.AttributeDefinition.Builder.fromChildMapConfiguration;
import static org.mule.runtime.dsl.api.component.AttributeDefinition.Builder.fromSimpleParameter;
import static org.mule.runtime.dsl.api.component.TypeDefinition.fromMapEntryType;

import com.garletia.mule.runtime.core.internal.config.license.MuleEmbeddedLicenseCheck;
import com.garletia.mule.runtime.tracking.internal.event.EventMessageProcessor;
import com.garletia.mule.runtime.tracking.internal.event.TransactionMessageProcessor;

import java.util.LinkedList;
import java.util.List;

import org.mule.runtime.dsl.api.component.ComponentBuildingDefinition;
import org.mule.runtime.dsl.api.component.ComponentBuildingDefinitionProvider;
import org.mule.runtime.dsl.api.component.TypeDefinition;

public class TrackingComponentBuildingDefinitionProvider implements ComponentBuildingDefinitionProvider {

  public static final String TRACKING_NAMESPACE = "tracking";
  public static final String TRANSACTION = "transaction";
  public static final String CUSTOM_EVENT = "custom-event";
  public static final String CUSTOM_EVENT_TEMPLATE = "custom-event-template";

  /**
   * Pre-set with the tracking namespace; each definition below starts from this builder and adds
   * its own identifier and parameters.
   */
  private ComponentBuildingDefinition.Builder baseDefinition =
      new ComponentBuildingDefinition.Builder()
          .withNamespace(TRACKING_NAMESPACE);

  public TrackingComponentBuildingDefinitionProvider() {
    // Runs the license check against this class's loader at construction, so building the provider
    // depends on it.
    MuleEmbeddedLicenseCheck.checkLicense(getClass().getClassLoader());
  }

  @Override
  public void init() {}

  @Override
  public List<ComponentBuildingDefinition> getComponentBuildingDefinitions() {
    List<ComponentBuildingDefinition> componentBuildingDefinitions = new LinkedList<>();

    componentBuildingDefinitions.add(baseDefinition.withIdentifier(TRANSACTION)
        .withTypeDefinition(TypeDefinition.fromType(TransactionMessageProcessor.class))
        .withSetterParameterDefinition("id", fromSimpleParameter("id").build())
        .build());

    // Each meta-data child element becomes a String-to-String map entry, which the child map
    // configurations below gather into the metaData maps.
    componentBuildingDefinitions.add(baseDefinition.withIdentifier("meta-data")
        .withTypeDefinition(fromMapEntryType(String.class, String.class))
        .build());

    componentBuildingDefinitions.add(baseDefinition.withIdentifier(CUSTOM_EVENT)
        .withTypeDefinition(TypeDefinition.fromType(EventMessageProcessor.class))
        .withSetterParameterDefinition("eventName", fromSimpleParameter("event-name").build())
        .withSetterParameterDefinition("inherits", fromSimpleParameter("inherits").build())
        .withSetterParameterDefinition("metaData", fromChildMapConfiguration(String.class, String.class).build())
        .build());

    componentBuildingDefinitions.add(baseDefinition.withIdentifier(CUSTOM_EVENT_TEMPLATE)
        .withTypeDefinition(TypeDefinition.fromType(EventTemplate.class))
        .withSetterParameterDefinition("metaData", fromChildMapConfiguration(String.class, String.class).build())
        .build());

    // A new list is built and returned on every call.
    return componentBuildingDefinitions;
  }

}
