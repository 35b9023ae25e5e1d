/*
 * Linear search over Int arrays: indexOf gives the index of the first match or -1, and contains
 * just tests that result against -1.
 */
package org.mule.weave.v2.module.xml.reader

object DwArrayUtils {

  def indexOf(arr: Array[Int], n: Int): Int = {
    for (i <- arr.indices) {
      val current = arr(i)
      if (current == n) {
        return i
      }
    }
    -1
  }

  def contains(arr: Array[Int], n: Int): Boolean = {
    indexOf(arr, n) != -1
  }
}
