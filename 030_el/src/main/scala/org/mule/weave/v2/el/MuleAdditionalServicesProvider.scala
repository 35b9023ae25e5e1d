/*
 * Gives the expression engine a fixed set of services built from its constructor arguments. It
 * returns Some for data-format loading, charsets, task scheduling, settings and the
 * binding-context provider, and None for every other service. Custom lookup recognises only the
 * binding-context provider class.
 */
package org.mule.weave.v2.el

import org.mule.runtime.api.el.BindingContext
import org.mule.weave.v2.el.module.service.BindingContextProviderService
import org.mule.weave.v2.io.MemoryService
import org.mule.weave.v2.io.service.WorkingDirectoryService
import org.mule.weave.v2.model.AdditionalServicesProvider
import org.mule.weave.v2.model.service.CharsetProviderService
import org.mule.weave.v2.model.service.EnvironmentService
import org.mule.weave.v2.model.service.RuntimePropertiesService
import org.mule.weave.v2.model.service.SecurityManagerService
import org.mule.weave.v2.model.service.SettingsService
import org.mule.weave.v2.model.service.TaskSchedulerService
import org.mule.weave.v2.model.service.UrlSourceProviderResolverService
import org.mule.weave.v2.module.DataFormatExtensionsLoaderService
import org.mule.weave.v2.sdk.WeaveResourceResolver

class MuleAdditionalServicesProvider(globalBindingContext: BindingContext,
                                     localBindingContext: BindingContext,
                                     scriptParser: WeaveScriptingParser,
                                     taskSchedulerService: TaskSchedulerService,
                                     charsetService: CharsetProviderService,
                                     settings: SettingsService) extends AdditionalServicesProvider {

  /**
   * Built on first use and then reused, so every lookup gets the same instance wrapping both
   * binding contexts.
   */
  lazy val bindingContextProviderService: Some[BindingContextProviderService] = Some(new BindingContextProviderService(globalBindingContext, localBindingContext))

  /**
   * Asks the parser for its loader service on each call rather than caching it.
   */
  override def dataFormatService: Option[DataFormatExtensionsLoaderService] = Some(scriptParser.getDataFormatLoaderService)

  override def charsetProviderService: Option[CharsetProviderService] = Some(charsetService)

  override def schedulerService: Option[TaskSchedulerService] = Some(taskSchedulerService)

  override def lookupCustomService[T](service: Class[T]): Option[T] = service match {
    // eq matches the exact Class object, so a subclass or any other class falls through to None.
    // The cast is unchecked but holds because T is this class here.
    case b if b eq classOf[BindingContextProviderService] => bindingContextProviderService.asInstanceOf[Option[T]]
    case _ => None
  }

  /**
   * None here and below means this provider supplies no such service.
   */
  override def propsService: Option[RuntimePropertiesService] = None

  override def envService: Option[EnvironmentService] = None

  override def secManagerService: Option[SecurityManagerService] = None

  override def workingDirectoryService: Option[WorkingDirectoryService] = None

  override def weaveResourceResolver: Option[WeaveResourceResolver] = None

  override def resResolverService: Option[UrlSourceProviderResolverService] = None

  /**
   * The settings given at construction are passed through unchanged.
   */
  override def settingsService: Option[SettingsService] = Some(settings)

  override def memoryService: Option[MemoryService] = None
}
