// Stand-in for the weave engine's memory service (a marker: the parts only pass it on).
package org.mule.weave.v2.io

trait MemoryService
