package org.mule.weave.v2.module.common
import java.util

object ReusableStringBuilder {
  private val EMPTY = ""
}

/**
  * Alternative to StringBuilder.
  * The main differences are:
  * 1) It can be reused by clearing with #reset() instead of allocating a new Stringbuilder.
  * 2) It does not have any synchronization.
  * 3) It does not enforce a maximum size, making it grow as much as needed, so it offers unrestricted capacity for
  * values but the memory impact must be taken into account by the user of it.
  * 4) Constructor has as argument the capacity hint used to allocate the internal char[], in case this is not large
  * enough is doubled until it fits the size of the new operation.
  * 5) It only implements the APIs that are used thus it is not intended to offer a substitute option for
  * {java.lang.StringBuilder}
  */
final class ReusableStringBuilder(val initialCapacity: Int) {

  private var buf: Array[Char] = new Array[Char](initialCapacity)
  private var pos: Int = 0

  def append(c: Char): Unit = {
    // Capacity doubles when full, so initialCapacity must be above zero: doubling zero never grows
    // the buffer.
    if (pos == buf.length) buf = util.Arrays.copyOf(buf, buf.length * 2)
    buf({
      pos += 1; pos - 1
    }) = c
  }

  def append(src: Array[Char], srcPos: Int, length: Int): Unit = {
    // Example: pos 10, length 40, buffer 16 grows to 32, then to 64, which fits 50.
    if (pos + length > buf.length) {
      var newSize = buf.length * 2
      while (pos + length > newSize) {
        //In case the size to add is greater than the existing size of the array.
        newSize *= 2
      }
      buf = util.Arrays.copyOf(buf, newSize)
    }
    System.arraycopy(src, srcPos, buf, pos, length)
    pos += length
  }

  /**
    * Checks if the buffer has content or not.
    *
    * @return true if buffer has content, false otherwise.
    */
  def hasContent: Boolean = {
    pos != 0
  }

  def reset(): Unit = {
    // The array is kept, so the capacity grown earlier is reused after reset.
    pos = 0
  }

  def toStringAndReset: String = {
    // With nothing appended, the shared empty string is returned and no String is allocated.
    if (pos > 0) {
      val s = new String(buf, 0, pos)
      pos = 0
      s
    } else ReusableStringBuilder.EMPTY
  }
}
