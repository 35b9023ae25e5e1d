/*
 * Checks the registry that picks a read handler by protocol name or by handler id. It confirms
 * that the file handler returned for "FILE" reads a temporary file back intact. It confirms that
 * the default handler's source is the location text itself. Unknown names and ids fail with a
 * message listing the valid choices in a fixed order.
 */
package org.mule.weave.v2.runtime

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.parser.location.{Location, UnknownLocation}
import org.mule.weave.v2.runtime.core.functions._

import scala.io.Source

class ReadProtocolsTest {
  private implicit val ctx: EvaluationContext = EvaluationContext()
  private implicit val location: Location = UnknownLocation

  /**
   * Reads the provider's whole stream as UTF-8 into one string.
   */
  private def text(provider: SourceProvider): String = Source.fromInputStream(provider.asInputStream(ctx), "UTF-8").mkString

  @Test
  def handlersFoundThroughTheServiceProviderResolveAFileUrlAndAPlainLocation(): Unit = {
    val file = File.createTempFile("read-protocol", ".json")
    file.deleteOnExit()
    Files.write(file.toPath, """{"a": 1}""".getBytes(StandardCharsets.UTF_8))

    // The upper-case "FILE" still resolves, and the handler returned is the URL handler.
    val fileHandler = ReadFunctionProtocolManager.byProtocol("FILE")
    assertTrue(fileHandler.isInstanceOf[UrlProtocolHandler])
    // A bare absolute path with protocol "file" is enough for the handler to read the file's bytes
    // back unchanged.
    assertEquals("""{"a": 1}""", text(fileHandler.createSourceProvider("file", file.getAbsolutePath, UnknownLocationCapable)))

    val defaultHandler = ReadFunctionProtocolManager.byId("Default")
    assertTrue(defaultHandler.isInstanceOf[DefaultProtocolHandler])
    // The default handler's source yields the location string itself as its content.
    assertEquals("some/location", text(defaultHandler.createSourceProvider("default", "some/location", UnknownLocationCapable)))
    // Handler ids are listed in this order: url first, then default.
    assertEquals(Seq("url", "default"), ReadFunctionProtocolManager.protocolIds)
  }

  @Test
  def anUnknownProtocolListsTheValidOnes(): Unit = {
    val byName = assertThrows(classOf[InvalidProtocolException], () => ReadFunctionProtocolManager.byProtocol("gopher"))
    assertTrue(byName.getMessage.startsWith("Protocol `gopher` is not valid. Valid protocols are: `http`, `https`, `ftp`, `file`, `default`"))
    // "url" is a handler id, not a protocol name
    assertThrows(classOf[InvalidProtocolException], () => ReadFunctionProtocolManager.byProtocol("url"))
    // Lookup by id knows only the handler ids, so the protocol name "file" is rejected here and
    // the message lists url and default.
    val byId = assertThrows(classOf[InvalidProtocolException], () => ReadFunctionProtocolManager.byId("file"))
    assertTrue(byId.getMessage.startsWith("Protocol `file` is not valid. Valid protocols are: `url`, `default`"))
  }
}
