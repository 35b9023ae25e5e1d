/**
 * Declares the module that plugs the connectivity extension model loader into the Mule runtime. It
 * lists the Mule, HTTP, JSON, Spring and persistence modules it depends on, and states which of
 * its packages other modules may use or reflect on.
 */
module org.mule.runtime.extension.ic.support {

  requires org.mule.runtime.extensions.api;
  requires org.mule.runtime.api;

  requires org.mule.runtime.http.api;
  requires net.bytebuddy;

  requires org.mule.runtime.metadata.model.api;
  requires org.mule.runtime.core;

  requires org.mule.runtime.artifact;
  requires com.fasterxml.jackson.core;
  requires com.fasterxml.jackson.databind;

  requires com.google.gson;
  requires com.google.common;

  requires spring.context;
  requires org.mule.runtime.maven.client.api;
  requires org.mule.runtime.errors;
  requires org.mule.sdk.api;
  requires com.garletia.connectivity.mule.api;
  requires com.garletia.connectivity.mule.persistence;
  requires org.apache.commons.io;
  requires org.apache.commons.lang3;

  exports org.mule.runtime.extension.ic.internal.runtime.connection;
  exports org.mule.runtime.extension.ic.internal.runtime.valueProvider;
  // The interpreter package is exported only to the Spring support and Spring beans modules, so no
  // other module can access its public types.
  exports org.mule.runtime.extension.ic.internal.runtime.interpreter to org.mule.runtime.extensions.spring.support, spring.beans;
  opens org.mule.runtime.extension.ic.internal.runtime.connection to org.mule.runtime.extensions.support, spring.core;
  // Opening a package lets the named modules use deep reflection on it at run time, including its
  // non-public members.
  opens org.mule.runtime.extension.ic.internal.runtime.operation to spring.core;
  opens org.mule.runtime.extension.ic.internal.runtime.interpreter to org.mule.runtime.extensions.support, spring.core;
  // Registers the provider as a service, so a ServiceLoader lookup of ExtensionModelLoaderProvider
  // finds it.
  provides org.mule.runtime.extension.api.loader.ExtensionModelLoaderProvider with org.mule.runtime.extension.ic.api.loader.ConnectivityExtensionModelLoaderProvider;
}
