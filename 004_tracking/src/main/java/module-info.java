/**
 * Declares the tracking module: its runtime and library dependencies, its public api packages, and
 * internal packages exported or opened only to named runtime and Spring modules. It also registers
 * the extension model and component building definition providers as services.
 */
module com.garletia.mule.runtime.tracking {

  requires org.mule.runtime.api;
  requires org.mule.runtime.extension.model;
  requires org.mule.runtime.extensions.api;
  requires org.mule.runtime.dsl.api;
  requires org.mule.runtime.core;
  requires com.garletia.mule.runtime.core.ee;
  requires com.garletia.mule.runtime.ee.extension.model;

  requires java.xml;
  requires org.apache.commons.lang3;

  exports com.garletia.mule.runtime.tracking.api.event;
  exports com.garletia.mule.runtime.tracking.api.extension;

  // A qualified export, so only the listed modules can use the config classes, for example to
  // instantiate them from parsed configuration.
  exports com.garletia.mule.runtime.tracking.internal.config
      to org.mule.runtime.core,
         com.garletia.mule.runtime.spring.config.ee,
         spring.beans;

  exports com.garletia.mule.runtime.tracking.internal.event to spring.beans;

  // Opened for deep reflection by spring.core only.
  opens com.garletia.mule.runtime.tracking.api.event to spring.core;
  opens com.garletia.mule.runtime.tracking.internal.event to spring.core;
  opens com.garletia.mule.runtime.tracking.internal.config to org.mule.runtime.core, spring.core;

  // These provides clauses let the ServiceLoader find the two providers without any other
  // registration.
  provides org.mule.runtime.extension.api.provider.RuntimeExtensionModelProvider
      with com.garletia.mule.runtime.tracking.api.extension.TrackingEeRuntimeExtensionModelProvider;

  provides org.mule.runtime.dsl.api.component.ComponentBuildingDefinitionProvider
      with com.garletia.mule.runtime.tracking.internal.config.TrackingComponentBuildingDefinitionProvider;

}
