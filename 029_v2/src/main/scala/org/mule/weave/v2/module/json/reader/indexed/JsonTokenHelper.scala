/*
 * Packs JSON token metadata into a two-long array: the first long holds the source offset and the
 * second packs a 4-bit token type, a 12-bit depth, and then either a 16-bit name hash plus a
 * 32-bit key length (createKey, via JsonKeyToken) or a 48-bit value length (create, via
 * JsonValueToken). The get methods decode these fields with the same masks and shifts the builders
 * use, so both sides must change together.
 */
package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.module.common.{TokenFactory, TokenHelper}
import org.mule.weave.v2.module.json.reader.indexed.JsonTokenType.JsonTokenType
import org.mule.weave.v2.module.xml.reader.indexed.XmlTokenHelper

object JsonTokenHelper extends TokenHelper {

  val OFFSET_LEN: Int = TokenHelper.OFFSET_LEN
  val TOKEN_TYPE_LEN: Int = 4
  // Tokens 2^4 = 16 tokens possible
  val DEPTH_LEN: Int = 12
  val HASH_LEN: Int = 16
  // 16 bits for the hash of the key name
  val KEY_LENGTH_LEN: Int = 32 // 32 bits -> max length 4GB
  val VALUE_LENGTH_LEN: Int = 48 // 48 bits -> max length 281 TB

  /**
   * Shifts are counted from bit 0 of the packed long: the hash starts at bit 32, depth at 48 and
   * token type at 60, so the fields fill all 64 bits.
   */
  val HASH_RIGHT_BITS: Int = KEY_LENGTH_LEN
  val DEPTH_RIGHT_BITS: Int = HASH_LEN + HASH_RIGHT_BITS
  val TOKEN_TYPE_RIGHT_BITS: Int = DEPTH_LEN + DEPTH_RIGHT_BITS

  val MAX_TOKEN_TYPE: Long = XmlTokenHelper.lengthToMask(TOKEN_TYPE_LEN)
  val MAX_DEPTH: Long = XmlTokenHelper.lengthToMask(DEPTH_LEN)
  val MAX_HASH: Long = XmlTokenHelper.lengthToMask(HASH_LEN)
  val MAX_KEY_LEN: Long = XmlTokenHelper.lengthToMask(KEY_LENGTH_LEN)
  val MAX_VALUE_LEN: Long = XmlTokenHelper.lengthToMask(VALUE_LENGTH_LEN)

  val MASK_TOKEN_TYPE: Long = (MAX_TOKEN_TYPE << TOKEN_TYPE_RIGHT_BITS)
  val MASK_DEPTH: Long = (MAX_DEPTH << DEPTH_RIGHT_BITS)
  val MASK_HASH: Long = (MAX_HASH << HASH_RIGHT_BITS)
  val MASK_KEY_LEN: Long = MAX_KEY_LEN
  val MASK_VALUE_LEN: Long = MAX_VALUE_LEN

  /**
   * Applied to String.hashCode, only the low 16 bits survive, so distinct names can share a hash
   * and equal hashes do not prove equal names.
   */
  val NO_OFFSET_HASH_MASK = XmlTokenHelper.lengthToMask(HASH_LEN).toInt

  def hash(str: String): Int = {
    str.hashCode & NO_OFFSET_HASH_MASK
  }

  /**
   * The fixed lengths 4, 5 and 4 are the character counts of the literals true, false and null.
   */
  def createTrue(depth: Int, offset: Long): Array[Long] = create(JsonTokenType.True, depth, offset, 4)

  def createFalse(depth: Int, offset: Long): Array[Long] = create(JsonTokenType.False, depth, offset, 5)

  def createNull(depth: Int, offset: Long): Array[Long] = create(JsonTokenType.Null, depth, offset, 4)

  def createKey(keyName: String, tokenType: JsonTokenType, depth: Int, offset: Long, length: Long): Array[Long] = {
    JsonKeyToken(offset, tokenType, depth, length, hash(keyName))
  }

  def create(tokenType: JsonTokenType, depth: Int, offset: Long, length: Long): Array[Long] = {
    JsonValueToken(offset, tokenType, depth, length)
  }

  def getOffset(longs: Array[Long]): Long = longs(0)

  /**
   * The unsigned shift matters because the type sits in the top four bits: a type of 8 or more
   * sets the sign bit, and a signed shift would return a negative number.
   */
  def getTokenType(longs: Array[Long]): Int = ((longs(1) & MASK_TOKEN_TYPE) >>> TOKEN_TYPE_RIGHT_BITS).toInt

  def getDepth(longs: Array[Long]): Int = ((longs(1) & MASK_DEPTH) >>> DEPTH_RIGHT_BITS).toInt

  def getNameHash(longs: Array[Long]): Int = ((longs(1) & MASK_HASH) >>> HASH_RIGHT_BITS).toInt

  def getKeyLength(longs: Array[Long]): Long = longs(1) & MASK_KEY_LEN

  /**
   * Reads bits 0 to 47, which only means a length for value tokens; on a key token those bits hold
   * the name hash and key length.
   */
  def getValueLength(longs: Array[Long]): Long = longs(1) & MASK_VALUE_LEN

  override def shouldAddToLocationCache(longs: Array[Long]): Boolean = {
    // Keys, array starts and object starts are cached
    val tokenType = getTokenType(longs)
    tokenType == JsonTokenType.Key || tokenType == JsonTokenType.ArrayStart || tokenType == JsonTokenType.ObjectStart
  }
}

object JsonKeyToken {
  def apply(offset: Long, tokenType: JsonTokenType, depth: Int, length: Long, nameHash: Int): Array[Long] = {
    // Each assert throws AssertionError on a negative or too-large field; the upper checks are
    // strict, so a length equal to MAX_KEY_LEN is rejected, while the name hash is only masked,
    // never checked.
    assert(offset >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Json Token Offset `$offset` is negative")
    assert(length >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Json Token Length `$length` is negative")
    assert(depth >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Json Token Depth `$depth` is negative")
    assert(offset < XmlTokenHelper.MAX_OFFSET, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Json Token Offset `$offset` is bigger than allowed: ${XmlTokenHelper.MAX_OFFSET}")
    assert(length < JsonTokenHelper.MAX_KEY_LEN, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Json Token Length `$length` is bigger than allowed: ${JsonTokenHelper.MAX_KEY_LEN}")
    assert(depth < JsonTokenHelper.MAX_DEPTH, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Json Token Depth `$depth` is bigger than allowed: ${JsonTokenHelper.MAX_DEPTH}")
    val tokenTypeLong = (tokenType & JsonTokenHelper.MAX_TOKEN_TYPE) << JsonTokenHelper.TOKEN_TYPE_RIGHT_BITS
    val depthLong = (depth & JsonTokenHelper.MAX_DEPTH) << JsonTokenHelper.DEPTH_RIGHT_BITS
    val hashLong = (nameHash & JsonTokenHelper.MAX_HASH) << JsonTokenHelper.HASH_RIGHT_BITS
    val lengthLong = length & JsonTokenHelper.MAX_KEY_LEN
    // Example: type 2, depth 3, hash 0x1234 and length 5 give (2 << 60) | (3 << 48) | (0x1234 <<
    // 32) | 5; masking each field first keeps it from spilling into its neighbours.
    val secondLong = tokenTypeLong | depthLong | hashLong | lengthLong
    TokenFactory.create(offset, secondLong)
  }
}

object JsonValueToken {
  def apply(offset: Long, tokenType: JsonTokenType, depth: Int, length: Long): Array[Long] = {
    assert(offset >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Json Token Offset `$offset` is negative")
    assert(length >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Json Token Length `$length` is negative")
    assert(depth >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Json Token Depth `$depth` is negative")
    assert(offset < XmlTokenHelper.MAX_OFFSET, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Json Token Offset `$offset` is bigger than allowed: ${XmlTokenHelper.MAX_OFFSET}")
    assert(length < JsonTokenHelper.MAX_VALUE_LEN, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Json Token Length `$length` is bigger than allowed: ${JsonTokenHelper.MAX_VALUE_LEN}")
    assert(depth < JsonTokenHelper.MAX_DEPTH, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Json Token Depth `$depth` is bigger than allowed: ${JsonTokenHelper.MAX_DEPTH}")
    val tokenTypeLong = (tokenType & JsonTokenHelper.MAX_TOKEN_TYPE) << JsonTokenHelper.TOKEN_TYPE_RIGHT_BITS
    val depthLong = (depth & JsonTokenHelper.MAX_DEPTH) << JsonTokenHelper.DEPTH_RIGHT_BITS
    // With no hash, the value length takes the whole low 48 bits, the span that key tokens split
    // between name hash and key length.
    val lengthLong = length & JsonTokenHelper.MAX_VALUE_LEN
    val secondLong = tokenTypeLong | depthLong | lengthLong
    TokenFactory.create(offset, secondLong)
  }
}
