/*
 * Packs XML reader tokens into pairs of 64-bit longs and unpacks them again. The first long holds
 * the source offset above a 12-bit depth. The second long holds a 4-bit token type in its top
 * bits. Below the type it holds either a 60-bit value length, or a qualified-name length with a
 * namespace index and, for named tokens, a 16-bit name hash. Each case class checks its field
 * ranges with assertions, builds its longs lazily through XmlTokenHelper's shifts and masks, and
 * has a companion that rebuilds it from longs with the same getters.
 */
package org.mule.weave.v2.module.xml.reader.indexed

import org.mule.weave.v2.module.IndexedReaderToken
import org.mule.weave.v2.module.common.LocationCacheBuilder.NO_CHILDREN
import org.mule.weave.v2.module.common.{TokenFactory, TokenHelper}
import org.mule.weave.v2.module.xml.reader.indexed.XmlTokenHelper.{MAX_DEPTH, MAX_LENGTH, MAX_NS, MAX_OFFSET, MAX_QNAME, get16BitHashCode, getDepth, getLength, getNsIndex, getOffset, getQnameLength, getTokenType}

/**
  * Represents each of the possible Xml Tokens
  */
object XmlTokenType extends Enumeration {
  /**
   * Ids run from 1 to 8, so each fits in the 4-bit type field at the top of the second long; id 8
   * sets bit 63 and makes that long negative.
   */
  type XmlTokenType = Value
  // Start Element token type.
  val StartElement = Value(1, "START_ELEMENT")
  // Text token type.
  val Text = Value(2, "TEXT")
  // CDATA token type.
  val Cdata = Value(3, "CDATA")
  // Attribute name token type.
  val AttributeName = Value(4, "ATTRIBUTE_NAME")
  // Attribute value token type.
  val AttributeValue = Value(5, "ATTRIBUTE_VALUE")
  // NamespaceDeclaration token type.
  val Namespace = Value(6, "NAMESPACE")
  // StartElement with null value token type.
  val StartElementWithNull = Value(7, "START_ELEMENT_NULL")
  // AttributeName with type ref.
  val AttributeNameTypeRef = Value(8, "NAME_TYPE_REF")

}

/**
  * Represents a Xml Token
  *
  */
sealed trait IndexedXmlReaderToken extends IndexedReaderToken {

  /**
   * Every getter below decodes from toLongs, so it reads the packed form rather than the
   * constructor fields.
   */
  def getTokenType: Int = XmlTokenHelper.getTokenType(toLongs)

  def getNamespaceIndex: Option[Int] = XmlTokenHelper.getNsIndex(toLongs)

  /**
   * Each token kind decides which bits count as its length: the full 60 bits, or only the 30-bit
   * qualified-name part.
   */
  def getLength: Long

  def getOffset: Long = XmlTokenHelper.getOffset(toLongs)

  def get16BitHashCode: Int = XmlTokenHelper.get16BitHashCode(toLongs)

  def getDepth: Int = XmlTokenHelper.getDepth(toLongs)

  def isAttributeName: Boolean = getTokenType == XmlTokenType.AttributeName.id

  def isCdata: Boolean = getTokenType == XmlTokenType.Cdata.id

  def isStartElementWithNull: Boolean = getTokenType == XmlTokenType.StartElementWithNull.id

  def isStartElement: Boolean = getTokenType == XmlTokenType.StartElement.id

}

//Token that stores the qualified name length together with the namespace index
case class XmlNameRefToken(offset: Long, length: Long, tokenType: XmlTokenType.XmlTokenType, depth: Int, nsIndex: Int) extends IndexedXmlReaderToken {

  // These checks keep every field inside its bit slot, so one field's bits never spill into its
  // neighbours when the longs are ORed together.
  assert(offset >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Offset `$offset` is negative")
  assert(length >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Length `$length` is negative")
  assert(depth >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Depth `$depth` is negative")
  assert(nsIndex >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Namespace Index `$nsIndex` is negative")

  assert(offset < MAX_OFFSET, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Offset `$offset` is bigger than allowed: $MAX_OFFSET")
  assert(length < MAX_LENGTH, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Length `$length` is bigger than allowed: $MAX_LENGTH")
  assert(depth < MAX_DEPTH, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Depth `$depth` is bigger than allowed: $MAX_DEPTH")
  assert(nsIndex < MAX_NS, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Namespace Index `$nsIndex` is bigger than allowed: $MAX_NS")

  /**
   * The hash bits are left zero here, so get16BitHashCode on this token returns 0.
   */
  override lazy val toLongs: Array[Long] = {
    TokenFactory.create(XmlTokenHelper.firstLongToken(offset, depth), XmlTokenHelper.secondLongToken(tokenType, nsIndexLength(length, nsIndex)))
  }

  /**
   * Places nsIndex in bits 30 to 43 above the 30-bit name length; for example nsIndex 2 and length
   * 7 give (2 << 30) | 7.
   */
  private def nsIndexLength(qnameLength: Long, nsIndex: Int): Long = {
    (nsIndex.toLong << XmlTokenHelper.QNAME_LEN) | qnameLength
  }

  override def getLength: Long = getQnameLength(this.toLongs)
}

object XmlNameRefToken {
  /**
   * A missing namespace comes back from getNsIndex as None and is stored again as NO_NAMESPACE, so
   * decoding and re-encoding keep the same bits.
   */
  def apply(longs: Array[Long]): XmlNameRefToken = {
    val offset = getOffset(longs)
    val length = getQnameLength(longs)
    val tokenType = XmlTokenType.apply(getTokenType(longs))
    val depth = getDepth(longs)
    val nsIndex = getNsIndex(longs)
    XmlNameRefToken(offset, length, tokenType, depth, nsIndex.getOrElse(XmlTokenHelper.NO_NAMESPACE))
  }
}

/**
 * Plain token whose whole 60-bit low part of the second long is the value length.
 */
case class XmlToken(offset: Long, length: Long, tokenType: XmlTokenType.XmlTokenType, depth: Int) extends IndexedXmlReaderToken {

  assert(offset >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Offset `$offset` is negative")
  assert(length >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Length `$length` is negative")
  assert(depth >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Depth `$depth` is negative")

  assert(offset < MAX_OFFSET, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Offset `$offset` is bigger than allowed: $MAX_OFFSET")
  assert(length < MAX_LENGTH, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Length `$length` is bigger than allowed: $MAX_LENGTH")
  assert(depth < MAX_DEPTH, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Depth `$depth` is bigger than allowed: $MAX_DEPTH")

  /**
   * Example: offset 5, depth 2, Text, length 3 give first long 5 << 12 | 2 = 20482 and second long
   * 2 << 60 | 3.
   */
  override lazy val toLongs: Array[Long] = {
    //We have the depth and offsets longs.
    val firstLong = XmlTokenHelper.firstLongToken(offset, depth)
    //We add the token type and the length of the values token
    val secondLong = XmlTokenHelper.secondLongToken(tokenType, length)
    TokenFactory.create(firstLong, secondLong)
  }

  override def getLength: Long = XmlTokenHelper.getLength(this.toLongs)
}

object XmlToken {
  /**
   * XmlTokenType(tokenType) throws if the stored type id matches no enumeration value.
   */
  def apply(longs: Array[Long]): XmlToken = {
    val offset = getOffset(longs)
    val length = getLength(longs)
    val tokenType = getTokenType(longs)
    val depth = getDepth(longs)
    XmlToken(offset, length, XmlTokenType(tokenType), depth)
  }
}

/**
 * Named token whose second long holds hash in bits 44 to 59, namespace index in bits 30 to 43 and
 * qualified-name length in bits 0 to 29.
 */
case class XmlTokenWithNS(nameHashCode: Int, offset: Long, qnameLength: Long, tokenType: XmlTokenType.XmlTokenType, depth: Int, nsIndex: Int) extends IndexedXmlReaderToken {

  assert(offset >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Offset `$offset` is negative")
  assert(qnameLength >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Length `$qnameLength` is negative")
  assert(depth >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Depth `$depth` is negative")
  assert(nsIndex >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Namespace Index `$nsIndex` is negative")

  assert(offset < MAX_OFFSET, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Offset `$offset` is bigger than allowed: $MAX_OFFSET")
  // Length is bounded by the 30-bit name slot here, not by the 60-bit value slot.
  assert(qnameLength < MAX_QNAME, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Length `$qnameLength` is bigger than allowed: $MAX_QNAME")
  assert(depth < MAX_DEPTH, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Depth `$depth` is bigger than allowed: $MAX_DEPTH")
  assert(nsIndex < MAX_NS, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Xml Token Namespace Index `$nsIndex` is bigger than allowed: $MAX_NS")

  override lazy val toLongs: Array[Long] = {
    TokenFactory.create(XmlTokenHelper.firstLongToken(offset, depth), XmlTokenHelper.secondLongToken(tokenType, hashCodeNsIndexLength(nameHashCode, qnameLength, nsIndex)))
  }

  /**
   * Example: hash 0x1234, nsIndex 1, qnameLength 5 give ((0x1234 << 14 | 1) << 30) | 5, which
   * leaves bits 60 to 63 free for the type.
   */
  private def hashCodeNsIndexLength(nameHashCode: Int, qnameLength: Long, nsIndex: Int): Long = {
    ((nameHashCode.toLong << XmlTokenHelper.NS_INDEX_LEN | nsIndex) << XmlTokenHelper.QNAME_LEN) | qnameLength
  }

  override def getLength: Long = getQnameLength(this.toLongs)
}

object XmlTokenWithNS {
  def apply(longs: Array[Long]): XmlTokenWithNS = {
    val code = get16BitHashCode(longs)
    val offset = getOffset(longs)
    val length = getQnameLength(longs)
    val tokenType = XmlTokenType.apply(getTokenType(longs))
    val depth = getDepth(longs)
    val nsIndex = getNsIndex(longs)
    XmlTokenWithNS(code, offset, length, tokenType, depth, nsIndex.getOrElse(XmlTokenHelper.NO_NAMESPACE))
  }

  /**
   * Hashes only the local name, so names that differ only in prefix share a hash and are told
   * apart by nsIndex.
   */
  def apply(localName: String, offset: Long, qnameLength: Long, tokenType: XmlTokenType.XmlTokenType, depth: Int, nsIndex: Int = XmlTokenHelper.NO_NAMESPACE): XmlTokenWithNS = {
    val hash16Bit: Int = XmlTokenHelper.hash(localName)
    XmlTokenWithNS(hash16Bit, offset, qnameLength, tokenType, depth, nsIndex)
  }
}

object XmlTokenHelper extends TokenHelper {

  //OFFSET
  val OFFSET_LEN: Int = TokenHelper.OFFSET_LEN
  /**
   * Each MAX_ value is one past the largest value its field can hold; the constructors assert
   * strictly below it.
   */
  val MAX_OFFSET: Long = Math.pow(2, OFFSET_LEN).toLong

  //DEPTH
  val DEPTH_LEN: Int = 12
  val MAX_DEPTH: Long = Math.pow(2, DEPTH_LEN).toLong

  //TYPE
  val TOKEN_TYPE_LEN: Int = 4

  //HASH
  val HASH_LEN: Int = 16

  //NS INDEX
  val NS_INDEX_LEN: Int = 14
  val MAX_NS: Long = Math.pow(2, NS_INDEX_LEN).toLong

  //QNAME LENGTH
  val QNAME_LEN: Int = 30
  val MAX_QNAME: Long = Math.pow(2, QNAME_LEN).toLong

  //LENGTH
  val LENGTH_LEN: Int = 60 //This is the complete length of the value in the next long
  val MAX_LENGTH: Long = Math.pow(2, LENGTH_LEN).toLong

  /**
   * Bit layout: first long is offset above depth; second long is type at 60, hash at 44, namespace
   * at 30, name length at 0.
   */
  val OFFSET_RIGHT_BITS: Int = DEPTH_LEN
  val DEPTH_RIGHT_BITS: Int = 0
  val TOKEN_TYPE_RIGHT_BITS: Int = LENGTH_LEN
  val HASH_RIGHT_BITS: Int = QNAME_LEN + NS_INDEX_LEN

  val NS_INDEX_RIGHT_BITS: Int = QNAME_LEN

  /**
   * Each mask is a run of ones the width of its field, shifted to the field's position, so AND
   * then unsigned shift extracts that field.
   */
  val MASK_OFFSET: Long = lengthToMask(OFFSET_LEN) << OFFSET_RIGHT_BITS
  val MASK_DEPTH: Long = lengthToMask(DEPTH_LEN) << DEPTH_RIGHT_BITS
  val MASK_TOKEN_TYPE: Long = lengthToMask(TOKEN_TYPE_LEN) << TOKEN_TYPE_RIGHT_BITS
  val MASK_HASH: Long = lengthToMask(HASH_LEN) << HASH_RIGHT_BITS
  val MASK_NS_INDEX: Long = lengthToMask(NS_INDEX_LEN) << NS_INDEX_RIGHT_BITS
  val MASK_QNAME_LEN: Long = lengthToMask(QNAME_LEN)
  val MASK_FULL_LEN: Long = lengthToMask(LENGTH_LEN)

  /**
   * The all-ones namespace value, 16383, marks "no namespace" and is the one value getNsIndex maps
   * to None.
   */
  val NO_NAMESPACE: Int = lengthToMask(NS_INDEX_LEN).asInstanceOf[Int]

  /**
   * Sixteen low ones, used to cut String hashCode down to the 16-bit hash slot.
   */
  val NO_OFFSET_HASH_MASK: Int = lengthToMask(HASH_LEN).asInstanceOf[Int]

  /**
   * Token types whose encoding carries a namespace index; hasNamespace checks membership here.
   */
  val typesWithNs: Seq[Int] = Seq(XmlTokenType.AttributeName.id,
    XmlTokenType.StartElement.id,
    XmlTokenType.StartElementWithNull.id)

  /**
   * Builds a mask by parsing a string of len ones in base 2, so lengthToMask(4) gives 15.
   */
  def lengthToMask(len: Int): Long = {
    LongUtils.parseUnsignedLong("1" * len, 2)
  }

  def hash(str: String): Int = str.hashCode & NO_OFFSET_HASH_MASK

  /**
   * Depth is ORed in without masking, so it relies on the constructor assertion that depth is
   * below MAX_DEPTH.
   */
  def firstLongToken(offset: Long, depth: Int): Long = {
    val shiftedOffset = offset << OFFSET_RIGHT_BITS
    val offsetDepthToken = shiftedOffset | depth
    offsetDepthToken
  }

  /**
   * The length argument may already carry hash and namespace bits; it is ORed below the type
   * unchanged.
   */
  def secondLongToken(tokenType: XmlTokenType.XmlTokenType, length: Long): Long = {
    val tokenTypeLong = tokenType.id.toLong << TOKEN_TYPE_RIGHT_BITS
    val typeLengthToken = tokenTypeLong | length
    typeLengthToken
  }

  def hasNamespace(tokenTypeId: Int): Boolean = {
    typesWithNs.contains(tokenTypeId)
  }

  /**
   * Uses an unsigned shift so type 8, which makes the long negative, still decodes as 8 and not as
   * a sign-extended value.
   */
  def getTokenType(longs: Array[Long]): Int = {
    val token = longs(1)
    ((token & MASK_TOKEN_TYPE) >>> TOKEN_TYPE_RIGHT_BITS).asInstanceOf[Int]
  }

  def get16BitHashCode(longs: Array[Long]): Int = {
    ((longs(1) & MASK_HASH) >>> HASH_RIGHT_BITS).asInstanceOf[Int]
  }

  /**
   * All getters take the token array and index 0 or 1 directly, so the array needs at least two
   * elements.
   */
  def getOffset(longs: Array[Long]): Long = {
    val token = longs(0)
    (token & MASK_OFFSET) >>> OFFSET_RIGHT_BITS
  }

  def getLength(longs: Array[Long]): Long = {
    longs(1) & MASK_FULL_LEN
  }

  /**
   * Depth sits at bit 0, so the zero shift leaves only the mask to apply.
   */
  def getDepth(longs: Array[Long]): Int = {
    ((longs(0) & MASK_DEPTH) >>> DEPTH_RIGHT_BITS).asInstanceOf[Int]
  }

  /**
   * Maps the generic helper queries onto this layout: name hash and key length come from the
   * named-token slots, value length from the full 60 bits.
   */
  override def getNameHash(longs: Array[Long]): Int = get16BitHashCode(longs)

  override def getKeyLength(longs: Array[Long]): Long = getQnameLength(longs)

  override def getValueLength(longs: Array[Long]): Long = getLength(longs)

  /**
   * Values below NO_NAMESPACE are real indexes; the all-ones value means the token has no
   * namespace.
   */
  def getNsIndex(longs: Array[Long]): Option[Int] = {
    val nsIndex = ((longs(1) & MASK_NS_INDEX) >>> NS_INDEX_RIGHT_BITS).asInstanceOf[Int]
    if (nsIndex < NO_NAMESPACE) {
      Some(nsIndex)
    } else {
      None
    }
  }

  /**
   * Reads only the low 30 bits, so on a plain XmlToken whose length exceeds that range it gives a
   * truncated value.
   */
  def getQnameLength(longs: Array[Long]): Long = {
    longs(1) & MASK_QNAME_LEN
  }

  def isStartElement(longs: Array[Long]): Boolean = getTokenType(longs) == XmlTokenType.StartElement.id

  def isStartElementWithNull(longs: Array[Long]): Boolean = getTokenType(longs) == XmlTokenType.StartElementWithNull.id

  def isAttributeName(longs: Array[Long]): Boolean = getTokenType(longs) == XmlTokenType.AttributeName.id

  def isAttrNameRefType(longs: Array[Long]): Boolean = getTokenType(longs) == XmlTokenType.AttributeNameTypeRef.id

  def isCdata(longs: Array[Long]): Boolean = getTokenType(longs) == XmlTokenType.Cdata.id

  def isText(longs: Array[Long]): Boolean = getTokenType(longs) == XmlTokenType.Text.id

  def isTextOrCdata(longs: Array[Long]): Boolean = isText(longs) || isCdata(longs)

  /**
   * Only start-element tokens, with or without a null value, go into the location cache.
   */
  override def shouldAddToLocationCache(token: Array[Long]): Boolean =
    isStartElement(token) || isStartElementWithNull(token)

}

/**
 * Decodes one packed cache entry into its token index and first child index for display.
 */
class LocationCacheEntryHelper(entry: Long) {

  import TokenHelpers._

  val index: Long = entry.getTokenIndex
  val firstChild: Long = entry.getFirstChildIndex

  /**
   * Prints the NO_CHILDREN marker by name so an empty entry is not shown as a raw number.
   */
  def printFirstChild: String = if (firstChild == NO_CHILDREN) "NO_CHILDREN" else firstChild.toString

  override def toString: String = s"LocationCacheEntry(index=$index, firstChild=$printFirstChild)"
}

object TokenHelpers {

  // Upper 32 bits: token index, lower 32 bits: first child index
  implicit class LocationCacheEntryWrapper(val entry: LCEntry) extends AnyVal {
    /**
     * Unsigned shift keeps the index non-negative even when the top bit of the entry is set.
     */
    def getTokenIndex: Long = entry >>> 32

    /**
     * Masks the low 32 bits; this value is compared against NO_CHILDREN to tell whether an element
     * has children.
     */
    def getFirstChildIndex: Long = entry & 0xFFFFFFFFL

    def hasChildren: Boolean = getFirstChildIndex != NO_CHILDREN

    def indexMatches(index: Long): Boolean = getTokenIndex == index
  }

  /**
   * Alias kept as a plain Long, so entries cost no object and the value-class wrapper adds the
   * accessors.
   */
  type LCEntry = Long

}
