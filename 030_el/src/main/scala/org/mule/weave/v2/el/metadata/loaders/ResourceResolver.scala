package org.mule.weave.v2.el.metadata.loaders

import java.net.URI

import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.NameIdentifierHelper

/**
 * Finds the resource of a module name with the given extension.
 */
trait ResourceResolver {
  def resolve(nameIdentifier: NameIdentifier, extension: String): Option[URI]
}

/**
 * Looks the module path (`a::b` is `a/b<extension>`) up in the class loader; a packaged resource has a `jar:` URI.
 */
class ClassLoaderResourceResolver(classLoader: ClassLoader = Thread.currentThread().getContextClassLoader) extends ResourceResolver {
  override def resolve(nameIdentifier: NameIdentifier, extension: String): Option[URI] = {
    val path = NameIdentifierHelper.toWeaveFilePath(nameIdentifier, extension).stripPrefix("/")
    Option(classLoader.getResource(path)).map(_.toURI)
  }
}
