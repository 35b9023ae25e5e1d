package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.module.json.reader.indexed.JsonTokenHelper._

/**
 * A token is two longs: the offset at index 0, and type, depth, name hash and lengths packed into
 * index 1.
 */
object IndexedJsonReaderToken {

  /**
    * Offset where the token begins in
    * the TokenReader
    */
  def getOffset(longs: Array[Long]): Long = longs(0)

  /**
    * Returns the token type
    */
  def getTokenType(longs: Array[Long]): Int = ((longs(1) & MASK_TOKEN_TYPE) >>> TOKEN_TYPE_RIGHT_BITS).toInt

  /**
    * Return the depth of the token
    */
  def getDepth(longs: Array[Long]): Int = ((longs(1) & MASK_DEPTH) >>> DEPTH_RIGHT_BITS).toInt

  /**
    * Returns the name hash of the key
    */
  def getNameHash(longs: Array[Long]): Int = ((longs(1) & MASK_HASH) >>> HASH_RIGHT_BITS).toInt

  /**
    * If the name is present then return the length of that name
    */
  def getKeyLength(longs: Array[Long]): Long = {
    // The key and value lengths are masked without a shift, so the masked bits are used where they
    // lie.
    longs(1) & MASK_KEY_LEN
  }

  /**
    * Returns the length of the token value
    */
  def getValueLength(longs: Array[Long]): Long = {
    longs(1) & MASK_VALUE_LEN
  }

}
