/*
 * Declares how indexed readers read each field back out of a token, which is a small array of
 * longs, so that code such as LocationCacheBuilder can ask for a token's depth and whether it
 * belongs in the location cache without knowing the bit layout. The companion object holds the
 * width of the offset field and an error message for values that overflow.
 */
package org.mule.weave.v2.module.common

/**
  * Token creation and token info extraction utility methods for indexed readers.
  * +------------------------- OFFSET (52 bits) ----------------------------------+--- DEPTH (8 bits) ---+------ TYPE (4 bits)----+
  * +-----------------------------------------------------------------------------+-----------------------+------------------------+
  * +-----------------------------------------------------------------------------+-----------------------+------------------------+
  * <p>
  * +--------------------------------- NAME HASH (32 bits) ---------+------------------ KEY LENGTH (32 bits)---------------------+
  * +---------------------------------------------------------------+---------------------------------------------------------+
  * +---------------------------------------------------------------+---------------------------------------------------------+
  * <p>
  * +--------------------------------- VALUE LENGTH (32 bits) ------+ ---------------- RESERVED (32 bits)--------------------+
  * +---------------------------------------------------------------+---------------------------------------------------------+
  * +---------------------------------------------------------------+---------------------------------------------------------+
  */
trait TokenHelper {
  def getOffset(longs: Array[Long]): Long

  def getTokenType(longs: Array[Long]): Int

  def getDepth(longs: Array[Long]): Int

  def getNameHash(longs: Array[Long]): Int

  def getKeyLength(longs: Array[Long]): Long

  def getValueLength(longs: Array[Long]): Long

  /**
   * LocationCacheBuilder places a token for which this is true at its own depth. Any other token
   * goes one level deeper, as a child of the enclosing start.
   */
  def shouldAddToLocationCache(longs: Array[Long]): Boolean
}

object TokenHelper {

  /**
   * Width in bits of the offset field in the layout above, so offsets must stay below 2^52.
   */
  val OFFSET_LEN: Int = 52

  val INVALID_TOKEN_ERROR_MSG: String = "An invalid value was found using an indexed reader. Most likely due to an" +
    " overflow because the input size exceeded the supported limits." +
    " Please try using streaming for this if possible"
}
