// Stand-in for the weave engine's qualified name of a key or attribute: a local name and an optional namespace.
package org.mule.weave.v2.parser.ast

case class QName(name: String, ns: Option[String] = None)
