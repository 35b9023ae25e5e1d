// Stand-in for the weave engine's script resources and parsing contexts.
package org.mule.weave.v2.sdk

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.ParsingContext

case class WeaveResource(url: String, content: String)

object WeaveResource {
  def anonymous(content: String): WeaveResource = WeaveResource("anonymous", content)
}

object WeaveResourceFactory {
  def fromFile(file: File): WeaveResource = WeaveResource(file.getPath, new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8))
}

object ParsingContextFactory {
  def createParsingContext(nameIdentifier: NameIdentifier): ParsingContext = new ParsingContext(nameIdentifier)

  def createParsingContext(): ParsingContext = new ParsingContext(NameIdentifier("anonymous"))
}
