/*
 * Turns XML text content into DataWeave values. CDATA text is kept exactly as written and wrapped
 * as a CDATA value. Other text has its XML entities unescaped first. createObjectSeqWithText can
 * add that text to an element's object as one more field, named by WriterHelper.TEXT_FIELD_NAME.
 */
package org.mule.weave.v2.module.xml.reader

import org.apache.commons.lang3.StringEscapeUtils
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.values.KeyValue
import org.mule.weave.v2.model.values.ObjectValue
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.module.writer.WriterHelper
import org.mule.weave.v2.module.xml.values.XmlCDataValue

object XmlReaderHelper {

  def toStringValue(text: String, isCdata: Boolean): StringValue = {
    if (isCdata) {
      XmlCDataValue(text)
    } else {
      StringValue(StringEscapeUtils.unescapeXml(text))
    }
  }

  def createTextField(text: String, isCdata: Boolean): KeyValuePair = {
    KeyValuePair(KeyValue(WriterHelper.TEXT_FIELD_NAME), toStringValue(text, isCdata))
  }

  /**
   * Blank or whitespace-only text returns the object unchanged. Otherwise a new object is built
   * with the evaluated fields first and the text field last. The test uses the trimmed text, but
   * the field stores the original untrimmed text.
   */
  def createObjectSeqWithText(xmlObject: XmlObjectValue, text: String, isCdata: Boolean)(implicit ctx: EvaluationContext): ObjectValue = {
    if (text.trim.nonEmpty) {
      val textField = createTextField(text, isCdata)
      val objectSeqWithTextField: ObjectSeq = ObjectSeq(xmlObject.evaluate(ctx), ObjectSeq(Seq(textField)))
      ObjectValue(objectSeqWithTextField)(UnknownLocationCapable)
    } else {
      xmlObject
    }
  }
}
