// Stand-in for the weave engine's data format loader service: the data formats an evaluation can read and write.
package org.mule.weave.v2.module

trait DataFormatExtensionsLoaderService {
  def loadModules(): Seq[DataFormat[_, _]]
}

object DataFormatExtensionsLoaderService {
  /** The formats listed in META-INF/services files. */
  def apply(): DataFormatExtensionsLoaderService = new DataFormatExtensionsLoaderService {
    override def loadModules(): Seq[DataFormat[_, _]] = DataFormatManager.formats
  }
}
