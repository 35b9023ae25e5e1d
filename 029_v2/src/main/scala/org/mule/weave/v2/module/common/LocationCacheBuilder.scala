package org.mule.weave.v2.module.common

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.reader.DefaultLongArray
import org.mule.weave.v2.module.xml.reader.indexed.TokenHelpers.LocationCacheEntryWrapper

/**
 * Each entry is a packed long; toString decodes it, e.g. "[3|4]" means token index 3 and first
 * child index 4.
 */
class LocationCache(implicit ctx: EvaluationContext) extends DefaultLongArray {

  override def toString(): String = {
    map((x) => {
      s"${LocationCacheEntryWrapper(x).getTokenIndex}|${LocationCacheEntryWrapper(x).getFirstChildIndex}"
    }).mkString("[", ", ", "]")
  }
}
