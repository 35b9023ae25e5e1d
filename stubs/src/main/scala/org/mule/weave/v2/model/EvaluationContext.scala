// Stand-in for the weave engine's evaluation context and its services: settings, resources, logging.
package org.mule.weave.v2.model

import java.io.Closeable

import org.mule.weave.v2.model.service.{SecurityManagerService, SettingsService}
import org.mule.weave.v2.module.reader.ResourceManager

import scala.collection.mutable.ArrayBuffer

class EvaluationContext(val serviceManager: ServiceManager = new ServiceManager()) extends AutoCloseable {
  private val closeables = ArrayBuffer[AutoCloseable]()

  def registerCloseable[C <: AutoCloseable](closeable: C): C = {
    closeables += closeable
    closeable
  }

  override def close(): Unit = {
    closeables.reverse.foreach(c => c.close())
    closeables.clear()
    serviceManager.resourceManager().close()
  }
}

object EvaluationContext {
  def apply(): EvaluationContext = new EvaluationContext()
}

class ServiceManager(val settingsService: SettingsService = new SettingsService(),
                     resources: ResourceManager = new ResourceManager(),
                     logging: LoggingService = new LoggingService(),
                     val securityManager: SecurityManagerService = new SecurityManagerService()) {
  def resourceManager(): ResourceManager = resources

  def loggingService(): LoggingService = logging
}

class LoggingService {
  def logInfo(msg: String): Unit = System.err.println("[INFO] " + msg)

  def logWarn(msg: String): Unit = System.err.println("[WARN] " + msg)

  def logError(msg: String): Unit = System.err.println("[ERROR] " + msg)
}
