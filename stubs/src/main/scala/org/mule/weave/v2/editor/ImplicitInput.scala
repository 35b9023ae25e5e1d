// Stand-in for the weave engine's tooling inputs: the names a script may use without declaring them, with their types.
package org.mule.weave.v2.editor

import org.mule.weave.v2.ts.WeaveType

import scala.collection.mutable

class ImplicitInput {
  private val declared = mutable.LinkedHashMap[String, WeaveType]()

  def addInput(name: String, weaveType: WeaveType): Unit = declared.put(name, weaveType)

  def inputs: Map[String, WeaveType] = declared.toMap
}
