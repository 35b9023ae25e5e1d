/*
 * Integer codes for the kinds of token in the indexed JSON token array; the type alias is plain
 * Int, so tokens are matched against these numbers rather than Enumeration values.
 */
package org.mule.weave.v2.module.json.reader.indexed

object JsonTokenType extends Enumeration {

  type JsonTokenType = Int

  val ObjectStart: JsonTokenType = 0x01
  val ObjectEnd: JsonTokenType = 0x02
  val ArrayStart: JsonTokenType = 0x03
  val ArrayEnd: JsonTokenType = 0x04
  val True: JsonTokenType = 0x05
  val False: JsonTokenType = 0x06
  val Null: JsonTokenType = 0x07
  val String: JsonTokenType = 0x08
  val Number: JsonTokenType = 0x09
  val Key: JsonTokenType = 0x0A
}
