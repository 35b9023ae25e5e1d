// Stand-in for the weave engine's services a host hands to an evaluation (markers: the parts only pass them on).
package org.mule.weave.v2.model.service

trait CharsetProviderService

trait EnvironmentService

trait RuntimePropertiesService

trait TaskSchedulerService

trait UrlSourceProviderResolverService
