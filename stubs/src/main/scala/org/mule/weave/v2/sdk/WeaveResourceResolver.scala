// Stand-in for the weave engine's resource resolution: module names to `.dwl` resources on the class path, and the
// module loaders the service loader finds.
package org.mule.weave.v2.sdk

import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.ServiceLoader

import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.{ModuleLoader, ModuleLoaderProvider}

import scala.collection.JavaConverters._

trait WeaveResourceResolver {
  def resolve(nameIdentifier: NameIdentifier): Option[WeaveResource]
}

class ClassLoaderWeaveResourceResolver(classLoader: () => ClassLoader) extends WeaveResourceResolver {
  override def resolve(nameIdentifier: NameIdentifier): Option[WeaveResource] = {
    val path = NameIdentifierHelper.toWeaveFilePath(nameIdentifier)
    Option(classLoader().getResource(path.stripPrefix("/"))).map(url => {
      val in: InputStream = url.openStream()
      try WeaveResource(url.toString, new String(in.readAllBytes(), StandardCharsets.UTF_8)) finally in.close()
    })
  }
}

object ClassLoaderWeaveResourceResolver {
  /** Resolves through the class loader of the engine, not the thread's context class loader. */
  def noContextClassloader: ClassLoaderWeaveResourceResolver = new ClassLoaderWeaveResourceResolver(() => classOf[ClassLoaderWeaveResourceResolver].getClassLoader)
}

object NameIdentifierHelper {
  val SEPARATOR: String = "::"

  /** `a::b::c` is the file `/a/b/c.dwl`. */
  def toWeaveFilePath(nameIdentifier: NameIdentifier, extension: String = ".dwl"): String =
    "/" + nameIdentifier.name.split(SEPARATOR).mkString("/") + extension

  /** `loader!a::b` names the loader `loader` and the module `a::b`. */
  def loaderName(nameIdentifier: NameIdentifier): Option[(String, NameIdentifier)] = {
    val bang = nameIdentifier.name.indexOf('!')
    if (bang < 0) None else Some((nameIdentifier.name.substring(0, bang), NameIdentifier(nameIdentifier.name.substring(bang + 1))))
  }
}

/** The module loaders listed in `META-INF/services/org.mule.weave.v2.parser.phase.ModuleLoader` files. */
object SPIBasedModuleLoaderProvider extends ModuleLoaderProvider {
  override def getModuleLoaders(): Seq[ModuleLoader] = ServiceLoader.load(classOf[ModuleLoader], getClass.getClassLoader).asScala.toList
}
