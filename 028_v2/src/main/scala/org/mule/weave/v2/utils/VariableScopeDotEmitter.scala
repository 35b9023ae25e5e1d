/*
 * Hands out consecutive integers from zero, one per next() call.
 */
package org.mule.weave.v2.utils

class ScopeCounter {
  private var num: Int = 0

  def next() = {
    // Captured before incrementing, so the first call returns 0.
    val toReturn = num
    num = num + 1
    toReturn
  }
}
