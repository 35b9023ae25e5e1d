// Stand-in for the weave engine's close tracking: use after close is an error.
package org.mule.weave.v2.io

trait TrackingClosable extends AutoCloseable {
  private var closed = false

  override def close(): Unit = closed = true

  def assertNotClosed(): Unit = {
    if (closed) throw new IllegalStateException("Resource was already closed")
  }
}
