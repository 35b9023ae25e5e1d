/*
 * Regroups a flat stream of longs into fresh arrays of longsPerToken consecutive values, one array
 * per token.
 */
package org.mule.weave.v2.module.xml.reader.indexed

import java.util.PrimitiveIterator

class TokenIterator(longIterator: PrimitiveIterator.OfLong, longsPerToken: Int) extends Iterator[Array[Long]] {
  /**
   * Only one remaining long is checked, so the stream's length must be a multiple of
   * longsPerToken.
   */
  override def hasNext: Boolean = longIterator.hasNext

  override def next(): Array[Long] = {
    val array = new Array[Long](longsPerToken)
    var i = 0
    while (i < longsPerToken) {
      array(i) = longIterator.nextLong()
      i += 1
    }
    array
  }
}
