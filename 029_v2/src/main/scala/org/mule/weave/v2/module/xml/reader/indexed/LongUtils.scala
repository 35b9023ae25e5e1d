package org.mule.weave.v2.module.xml.reader.indexed

object LongUtils {
  /**
   * Parses the string as an unsigned long in the given radix, failing when the value overflows.
   *
   * @param s     the string to parse
   * @param radix the radix to use
   * @return the parsed unsigned value
   */
  def parseUnsignedLong(s: String, radix: Int): Long = {
    if (s == null) {
      throw new NumberFormatException("null")
    } else {
      val len: Int = s.length
      if (len > 0) {
        val firstChar: Char = s.charAt(0)
        if (firstChar == '-') {
          throw new NumberFormatException(String.format("Illegal leading minus sign " + "on unsigned string %s.", s))
        } else {
          // Up to 12 digits in any radix up to 36, or 18 decimal digits, always fit a signed long,
          // so the plain parser suffices.
          if ((len <= 12) || (radix == 10) && (len <= 18)) {
            return java.lang.Long.parseLong(s, radix)
          } else {
            val first: Long = java.lang.Long.parseLong(s.substring(0, len - 1), radix)
            val second: Int = java.lang.Character.digit(s.charAt(len - 1), radix)
            if (second < 0) {
              throw new NumberFormatException("Bad digit at end of " + s)
            }
            val result: Long = first * radix + second
            // A result that compares below the prefix as unsigned has wrapped around and is
            // rejected.
            if (compareUnsigned(result, first) < 0) {
              throw new NumberFormatException(String.format("String value %s exceeds " + "range of unsigned long.", s))
            }
            return result
          }
        }
      } else {
        throw new NumberFormatException("For input string: \"" + s + "\"")
      }
    }
  }

  /**
   * Adding MIN_VALUE flips the sign bit so signed order matches unsigned order: -1 then ranks
   * above 1.
   */
  def compareUnsigned(x: Long, y: Long): Int = {
    java.lang.Long.compare(x + java.lang.Long.MIN_VALUE, y + java.lang.Long.MIN_VALUE)
  }
}
