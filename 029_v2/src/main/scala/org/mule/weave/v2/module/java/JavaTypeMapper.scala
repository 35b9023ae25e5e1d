package org.mule.weave.v2.module.java

import java.lang.reflect.Type

import org.mule.weave.v2.parser.ast.types.WeaveTypeNode

/**
 * Maps Java reflection types to Weave type nodes.
 */
trait JavaTypeMapper {

  /**
   * Tells whether toWeaveType applies to this reflection type.
   */
  def handles(clazz:Type):Boolean
  
  def toWeaveType(clazz:Type):WeaveTypeNode
}
