package org.mule.weave.v2.module.common

/**
  * This class has methods to create common structured tokens.
  */
object TokenFactory {


  /**
    * Returns a token with the data.
    *
    * @return a token
    */
  def create(firstLong: Long, secondLong: Long): Array[Long] = {
    // Callers read the values back by position: index 0 first, index 1 second.
    val longs = new Array[Long](2)
    longs(0) = firstLong
    longs(1) = secondLong
    longs
  }
}
