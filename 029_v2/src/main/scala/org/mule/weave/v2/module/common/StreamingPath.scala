/*
 * A named step in a path, optionally linked to the next, deeper step.
 */
package org.mule.weave.v2.module.common

case class StreamingPath(name: String, child: Option[StreamingPath])
