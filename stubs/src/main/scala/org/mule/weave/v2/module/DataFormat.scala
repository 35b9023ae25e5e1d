// Stand-in for the weave engine's data-format contract (readers, writers, settings, MIME types), with a plain lookup of the formats on the class path.
package org.mule.weave.v2.module

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.option.Settings
import org.mule.weave.v2.module.reader.{Reader, SourceProvider}
import org.mule.weave.v2.module.writer.DeferredWriter
import org.mule.weave.v2.parser.location.Location

trait DataFormat[R <: Settings, W <: Settings] {
  val defaultMimeType: MimeType

  val acceptedMimeTypes: Seq[MimeType]

  def label(): String

  def name(): String

  def writer(target: Option[Any], outputMimeType: MimeType = defaultMimeType)(implicit ctx: EvaluationContext): DeferredWriter[W]

  def reader(source: SourceProvider)(implicit ctx: EvaluationContext): Reader

  def fileExtensions: Seq[String]

  def readerSettings(): R

  def writerSettings(): W

  def defaultCharset: Option[_root_.java.nio.charset.Charset] = None

  def createReaderSettings(): R = readerSettings()

  def createWriterSettings(): W = writerSettings()

  def acceptsMimeType(mimeType: MimeType): Boolean = acceptedMimeTypes.exists(accepted => accepted.includes(mimeType))
}

/** The data formats listed in META-INF/services files, found by MIME type, name or file extension. */
object DataFormatManager {
  lazy val formats: Seq[DataFormat[_, _]] = {
    val it = _root_.java.util.ServiceLoader.load(classOf[DataFormat[_, _]], getClass.getClassLoader).iterator()
    val found = scala.collection.mutable.ArrayBuffer[DataFormat[_, _]]()
    while (it.hasNext) found += it.next()
    found.toList
  }

  def byContentType(mimeType: String): Option[DataFormat[_, _]] = byContentType(MimeType.fromSimpleString(mimeType))

  def byContentType(mimeType: MimeType): Option[DataFormat[_, _]] = formats.find(_.acceptsMimeType(mimeType))

  def byName(name: String): Option[DataFormat[_, _]] = formats.find(_.name().equalsIgnoreCase(name))

  def byExtension(fileName: String): Option[DataFormat[_, _]] = {
    val dot = fileName.lastIndexOf('.')
    if (dot < 0) None else {
      val ext = fileName.substring(dot).toLowerCase
      formats.find(_.fileExtensions.exists(_.equalsIgnoreCase(ext)))
    }
  }
}

trait IndexedReaderToken {
  def toLongs: Array[Long]
}

class InvalidMimeTypeExpression(val expression: String, val location: Location)
  extends RuntimeException(s"Invalid MIME type expression `$expression`")
