// Stand-in for the weave engine's parsed script: the header directives and a body that names an input.
package org.mule.weave.v2.parser.ast.structure

import org.mule.weave.v2.module.MimeType
import org.mule.weave.v2.parser.location.WeaveLocation

case class DocumentNode(output: Option[MimeType], inputs: Map[String, MimeType], body: Option[(String, WeaveLocation)])
