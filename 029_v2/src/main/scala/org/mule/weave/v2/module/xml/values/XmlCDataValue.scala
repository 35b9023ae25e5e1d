/*
 * Wraps text as a string value whose reported type is XmlTypes.cdataType instead of a plain string
 * type, while evaluation returns the stored text unchanged.
 */
package org.mule.weave.v2.module.xml.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.module.xml.writer.XmlTypes

class XmlCDataValue(val content: String) extends StringValue with EmptyLocationCapable {

  /**
   * The type tag is what sets this apart from an ordinary string.
   */
  override def valueType(implicit ctx: EvaluationContext): Type = XmlTypes.cdataType

  override def evaluate(implicit ctx: EvaluationContext): T = content
}

object XmlCDataValue {
  def apply(content: String): XmlCDataValue = new XmlCDataValue(content)
}
