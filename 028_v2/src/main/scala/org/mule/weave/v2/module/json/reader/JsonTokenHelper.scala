package org.mule.weave.v2.module.json.reader

import org.mule.weave.v2.module.json.reader.JsonTokenType.JsonTokenType
import org.mule.weave.v2.module.xml.reader.XmlTokenHelper

/**
 * A JSON Token is composed by:
 *
 * offset -> The offset at witch the value starts
 *
 * A key token which is composed by two longs
 *
 * Long A
 *
 * <allocation>      <number of bits>
 * [ 0 -  64]       64:      Offset
 *
 * Long B
 *
 *  <allocation>     <number of bits>
 *  [ 0 - 32]       32:     Length of the key token
 *  [ 32 - 48]      16:     Hash of the token value <- JUST VALID FOR Keys
 *  [ 48 - 60]      12:     Depth <- JUST VALID FOR Values and Keys
 *  [ 60 - 64]        4:     Token Type ->
 *                 ----
 *                  64:  Total Bits
 *
 * For key values max size it is 2^32 -> 4294967296 which is around 4.2 GB (This is the maximum key size that we can support).
 * For values max size it is 2^48 -> 281474976710656 which is around 281 TGB
 *
 *
 */
object JsonTokenHelper {

  val TOKEN_TYPE_LEN = 4
  val DEPTH_LEN = 12
  val HASH_LEN = 16
  val KEY_LENGTH_LEN = 32
  val VALUE_LENGTH_LEN = 48

  /**
   * Field shifts: the hash starts at bit 32, depth at 32 + 16 = 48, and token type at 48 + 12 =
   * 60.
   */
  val HASH_RIGHT_BITS = KEY_LENGTH_LEN
  val DEPTH_RIGHT_BITS = HASH_LEN + HASH_RIGHT_BITS
  val TOKEN_TYPE_RIGHT_BITS = DEPTH_LEN + DEPTH_RIGHT_BITS

  //Maximum values
  val MAX_TOKEN_TYPE: Long = XmlTokenHelper.lengthToMask(TOKEN_TYPE_LEN)
  val MAX_DEPTH: Long = XmlTokenHelper.lengthToMask(DEPTH_LEN)
  val MAX_HASH: Long = XmlTokenHelper.lengthToMask(HASH_LEN)
  val MAX_KEY_LEN: Long = XmlTokenHelper.lengthToMask(KEY_LENGTH_LEN)
  val MAX_VALUE_LEN: Long = XmlTokenHelper.lengthToMask(VALUE_LENGTH_LEN)

  val MASK_TOKEN_TYPE: Long = MAX_TOKEN_TYPE << TOKEN_TYPE_RIGHT_BITS
  val MASK_DEPTH: Long = MAX_DEPTH << DEPTH_RIGHT_BITS
  val MASK_HASH: Long = MAX_HASH << HASH_RIGHT_BITS
  val MASK_KEY_LEN: Long = MAX_KEY_LEN
  val MASK_VALUE_LEN: Long = MAX_VALUE_LEN

  /**
   * Truncating the hash to HASH_LEN bits lets it fit the hash slot, so different keys can share a
   * hash value.
   */
  val NO_OFFSET_HASH_MASK: Int = XmlTokenHelper.lengthToMask(HASH_LEN).asInstanceOf[Int]

  def hash(str: String): Int = {
    str.hashCode() & NO_OFFSET_HASH_MASK
  }

  /**
   * The lengths 4, 5 and 4 are the character counts of the literals true, false and null.
   */
  def createTrue(depth: Int, offset: Long): Array[Long] = {
    create(JsonTokenType.True, depth, offset, 4)
  }

  def createFalse(depth: Int, offset: Long): Array[Long] = {
    create(JsonTokenType.False, depth, offset, 5)
  }

  def createNull(depth: Int, offset: Long): Array[Long] = {
    create(JsonTokenType.Null, depth, offset, 4)
  }

  def createKey(keyName: String, tokenType: JsonTokenType, depth: Int, offset: Long, length: Long): Array[Long] = {
    JsonKeyToken(offset, tokenType, depth, length, hash(keyName))
  }

  def create(tokenType: JsonTokenType, depth: Int, offset: Long, length: Long): Array[Long] = {
    JsonValueToken(offset, tokenType, depth, length)
  }

}

object JsonKeyToken {

  def apply(offset: Long, tokenType: JsonTokenType, depth: Int, length: Long, nameHash: Int): Array[Long] = {
    val tokenTypeLong: Long = (tokenType.asInstanceOf[Long] & JsonTokenHelper.MAX_TOKEN_TYPE) << JsonTokenHelper.TOKEN_TYPE_RIGHT_BITS
    val depthLong: Long = (depth.asInstanceOf[Long] & JsonTokenHelper.MAX_DEPTH) << JsonTokenHelper.DEPTH_RIGHT_BITS
    val hashLong: Long = (nameHash.asInstanceOf[Long] & JsonTokenHelper.MAX_HASH) << JsonTokenHelper.HASH_RIGHT_BITS
    val lengthLong: Long = length.asInstanceOf[Long] & JsonTokenHelper.MAX_KEY_LEN
    val secondLong = tokenTypeLong | depthLong | hashLong | lengthLong
    Array(offset, secondLong)
  }

}

/**
 * The 48-bit value length spans bits 0 to 48 and so overlaps the key hash slot. getNameHash and
 * getKeyLength give no separate meaning on value tokens.
 */
object JsonValueToken {

  def apply(offset: Long, tokenType: JsonTokenType, depth: Int, length: Long): Array[Long] = {
    val tokenTypeLong: Long = (tokenType.asInstanceOf[Long] & JsonTokenHelper.MAX_TOKEN_TYPE) << JsonTokenHelper.TOKEN_TYPE_RIGHT_BITS
    // Depth is masked to 12 bits, so anything above MAX_DEPTH wraps rather than failing.
    val depthLong: Long = (depth.asInstanceOf[Long] & JsonTokenHelper.MAX_DEPTH) << JsonTokenHelper.DEPTH_RIGHT_BITS
    val lengthLong: Long = length.asInstanceOf[Long] & JsonTokenHelper.MAX_VALUE_LEN
    val secondLong = tokenTypeLong | depthLong | lengthLong
    Array(offset, secondLong)
  }

}

object IndexedJsonReaderToken {

  def getOffset(longs: Array[Long]): Long = longs(0)

  /**
   * The token type sits in the top 4 bits, including the sign bit. The unsigned shift keeps a high
   * type from coming back negative.
   */
  def getTokenType(longs: Array[Long]): Int = {
    ((longs(1) & JsonTokenHelper.MASK_TOKEN_TYPE) >>> JsonTokenHelper.TOKEN_TYPE_RIGHT_BITS).asInstanceOf[Int]
  }

  def getDepth(longs: Array[Long]): Int = {
    ((longs(1) & JsonTokenHelper.MASK_DEPTH) >>> JsonTokenHelper.DEPTH_RIGHT_BITS).asInstanceOf[Int]
  }

  def getNameHash(longs: Array[Long]): Int = ((longs(1) & JsonTokenHelper.MASK_HASH) >>> JsonTokenHelper.HASH_RIGHT_BITS).asInstanceOf[Int]

  def getKeyLength(longs: Array[Long]): Long = longs(1) & JsonTokenHelper.MASK_KEY_LEN

  def getValueLength(longs: Array[Long]): Long = longs(1) & JsonTokenHelper.MASK_VALUE_LEN

}
