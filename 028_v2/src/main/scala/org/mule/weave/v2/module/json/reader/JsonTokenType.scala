/*
 * Assigns integer codes one to ten to the kinds of tokens in the JSON token index.
 */
package org.mule.weave.v2.module.json.reader

object JsonTokenType extends Enumeration {
  type JsonTokenType = Int
  val ObjectStart = 1
  val ObjectEnd = 2
  val ArrayStart = 3
  val ArrayEnd = 4
  val True = 5
  val False = 6
  val Null = 7
  val String = 8
  val Number = 9
  val Key = 10
}
