// Stand-in for the weave engine's runtime environment: its service provider finds implementations through the
// class path's META-INF/services files.
package org.mule.weave.v2.env

import java.util.ServiceLoader

import scala.collection.JavaConverters._

class ServiceProvider {
  def serviceImplementations[T](service: Class[T]): Seq[T] =
    ServiceLoader.load(service, Thread.currentThread().getContextClassLoader).asScala.toList
}

object WeaveRuntime {
  private val serviceProvider = new ServiceProvider()

  def getServiceProvider: ServiceProvider = serviceProvider
}
