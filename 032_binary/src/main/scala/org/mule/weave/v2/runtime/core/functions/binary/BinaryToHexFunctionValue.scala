/*
 * Converts binary values to uppercase hexadecimal strings and back. Encoding coerces the argument
 * to binary, reads its bytes and writes two digits per byte, high nibble first. Decoding reads
 * digit pairs of either case into bytes and reports any failure as a user error at the argument's
 * location.
 */
package org.mule.weave.v2.runtime.core.functions.binary

import org.mule.weave.v2.module.core.functions.UnaryFunctionValue
import org.mule.weave.v2.exception.UserException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.BinaryType
import org.mule.weave.v2.model.types.StringType
import org.mule.weave.v2.model.values.BinaryValue
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.model.values.Value

class BinaryToHexFunctionValue extends UnaryFunctionValue {

  private val hexCode: Array[Char] = "0123456789ABCDEF".toCharArray

  def printHexBinary(data: Array[Byte]): String = {
    val r = new StringBuilder(data.length * 2)
    data.foreach { b => {
      // Masking after the shift drops the sign bits of a negative byte, so -1 (0xFF) gives index
      // 15 and prints F.
      r.append(hexCode((b >> 4) & 0xF))
      r.append(hexCode(b & 0xF))
    }
    }
    r.toString()
  }

  override val R = BinaryType

  override def evaluate(v: R.V)(implicit ctx: EvaluationContext): Value[_] = {
    val content: Array[Byte] = BinaryValue.getBytes(BinaryType.coerce(v), ctx = ctx)
    return StringValue(printHexBinary(content))
  }
}

class HexToBinaryFunctionValue extends UnaryFunctionValue {

  override val R = StringType

  def parseHexBinary(s: String): Array[Byte] = {
    val len = s.length

    // "111" is not a valid hex encoding.
    if (len % 2 != 0)
      // Each byte needs two digits, and an odd length would also make charAt(i + 1) run past the
      // end.
      throw new IllegalArgumentException(s"hexBinary needs to be even-length: $s")

    val out = new Array[Byte](len / 2)

    var i = 0
    while (i < len) {
      val h = hexToBin(s.charAt(i))
      val l = hexToBin(s.charAt(i + 1))
      if (h == -1 || l == -1)
        throw new IllegalArgumentException(s"contains illegal character for hexBinary: $s")

      // "7F" gives 7*16+15 = 127, while "FF" gives 255, which toByte wraps to -1.
      out(i / 2) = (h * 16 + l).toByte
      i += 2
    }
    out
  }

  private def hexToBin(ch: Char): Int = {
    if ('0' <= ch && ch <= '9') return ch - '0'
    if ('A' <= ch && ch <= 'F') return ch - 'A' + 10
    if ('a' <= ch && ch <= 'f') return ch - 'a' + 10
    // -1 marks a non-hex character, and parseHexBinary rejects it for either digit of a pair.
    -1
  }

  override def evaluate(v: R.V)(implicit ctx: EvaluationContext): Value[_] = {
    try {
      val content = v.evaluate
      val value: Array[Byte] = parseHexBinary(content)
      BinaryValue(value)
    } catch {
      case ex: Throwable =>
        throw new UserException(v.location(), ex.getMessage)
    }
  }
}
