// Stand-in for the weave engine's type emitter: writes a type as a catalog of weave type declarations.
package org.mule.weave.v2.utils

import org.mule.weave.v2.ts._

import scala.collection.mutable

object WeaveTypeEmitter {

  val ROOT_TYPE_NAME: String = "Root"

  /**
    * One `type Name = ...` line for the type (named Root) and one for each type it refers to by name, in the order
    * they are first met.
    */
  def toCatalogString(weaveType: WeaveType): String = {
    val declarations = mutable.LinkedHashMap[String, WeaveType](ROOT_TYPE_NAME -> weaveType)
    val pending = mutable.Queue[WeaveType](weaveType)
    while (pending.nonEmpty) {
      references(pending.dequeue()).foreach(ref => {
        if (!declarations.contains(ref.referenceName.name)) {
          val resolved = ref.resolveType()
          declarations.put(ref.referenceName.name, resolved)
          pending.enqueue(resolved)
        }
      })
    }
    declarations.map(declaration => s"type ${declaration._1} = ${declaration._2}").mkString("\n")
  }

  private def references(weaveType: WeaveType): Seq[ReferenceType] = weaveType match {
    case ref: ReferenceType => Seq(ref)
    case ObjectType(properties, _, _) => properties.flatMap(references)
    case KeyValuePairType(key, value, _, _) => references(key) ++ references(value)
    case KeyType(name, attrs) => references(name) ++ attrs.flatMap(references)
    case NameValuePairType(name, value, _) => references(name) ++ references(value)
    case ArrayType(of) => references(of)
    case UnionType(of) => of.flatMap(references)
    case FunctionType(params, returnType) => params.flatMap(p => references(p.wtype)) ++ references(returnType)
    case _ => Seq()
  }
}
