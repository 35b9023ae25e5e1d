// Stand-in for the weave engine's identity map: keys are compared by instance, not by equality.
package org.mule.weave.v2.utils

import scala.collection.JavaConverters._

class IdentityHashMap[K, V] {
  private val delegate = new java.util.IdentityHashMap[K, V]()

  def put(key: K, value: V): Unit = delegate.put(key, value)

  def get(key: K): Option[V] = if (delegate.containsKey(key)) Some(delegate.get(key)) else None

  def getOrElseUpdate(key: K, value: => V): V = get(key).getOrElse({
    val computed = value
    delegate.put(key, computed)
    computed
  })

  def find(predicate: ((K, V)) => Boolean): Option[(K, V)] = delegate.asScala.find(predicate)

  def values: Iterable[V] = delegate.values().asScala
}

object IdentityHashMap {
  def apply[K, V](): IdentityHashMap[K, V] = new IdentityHashMap[K, V]()
}
