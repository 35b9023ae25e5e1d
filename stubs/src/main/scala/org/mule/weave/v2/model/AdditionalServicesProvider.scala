// Stand-in for the weave engine's hook through which a host adds services to an evaluation (None: not provided).
package org.mule.weave.v2.model

import org.mule.weave.v2.io.MemoryService
import org.mule.weave.v2.io.service.WorkingDirectoryService
import org.mule.weave.v2.model.service._
import org.mule.weave.v2.module.DataFormatExtensionsLoaderService
import org.mule.weave.v2.sdk.WeaveResourceResolver

trait AdditionalServicesProvider {
  def dataFormatService: Option[DataFormatExtensionsLoaderService]

  def charsetProviderService: Option[CharsetProviderService]

  def schedulerService: Option[TaskSchedulerService]

  def lookupCustomService[T](service: Class[T]): Option[T]

  def propsService: Option[RuntimePropertiesService]

  def envService: Option[EnvironmentService]

  def secManagerService: Option[SecurityManagerService]

  def workingDirectoryService: Option[WorkingDirectoryService]

  def weaveResourceResolver: Option[WeaveResourceResolver]

  def resResolverService: Option[UrlSourceProviderResolverService]

  def settingsService: Option[SettingsService]

  def memoryService: Option[MemoryService]
}
