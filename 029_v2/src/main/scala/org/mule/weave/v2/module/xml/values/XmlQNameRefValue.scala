/*
 * Wraps text as a string value whose type comes from XmlTypes.qnameRefValueType with the given
 * prefix and uri. Evaluation returns only the text, so prefix and uri reach callers through that
 * type or the public fields.
 */
package org.mule.weave.v2.module.xml.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.module.xml.writer.XmlTypes

class XmlQNameRefValue(val content: String, val prefix: String, val uri: String) extends StringValue with EmptyLocationCapable {

  override def valueType(implicit ctx: EvaluationContext): Type = XmlTypes.qnameRefValueType(prefix, uri)

  override def evaluate(implicit ctx: EvaluationContext): T = content
}

object XmlQNameRefValue {
  def apply(content: String, prefix: String, uri: String): XmlQNameRefValue =
    new XmlQNameRefValue(content, prefix, uri)

}
