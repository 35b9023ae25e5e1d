/*
 * Reads the same JSON, CSV and XML texts three ways: from an in-memory source, with the
 * `streaming` setting, and from a stream source that takes the indexed path. Each result is
 * flattened with `Plain.plain` and compared against one expected tree. Other tests check error
 * messages and locations for malformed input, XML options applied through the index, and how
 * `DataFormatManager` finds formats by mime type, name or extension.
 */
package org.mule.weave.v2.module

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.values.KeyValue
import org.mule.weave.v2.module.Plain._
import org.mule.weave.v2.module.csv.CSVDataFormat
import org.mule.weave.v2.module.csv.exception.CSVParsingException
import org.mule.weave.v2.module.json.JsonDataFormat
import org.mule.weave.v2.module.json.exception.JsonReaderException
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.module.writer.WriterHelper.TEXT_FIELD_NAME
import org.mule.weave.v2.module.xml.XmlDataFormat
import org.mule.weave.v2.module.xml.exception.XmlParsingException
import org.mule.weave.v2.module.xml.values.XmlCDataValue

class ReadersTest {

  /**
   * The JSON covers a repeated key `a`, string escapes, a unicode escape, an exponent number and
   * empty object and array.
   */
  private val json = """{"a": [1, 2.5, -3e2, true, null, "x\ny\u00e9"], "b": {"c": {}, "q\"k": "v"}, "d": [], "a": 2}"""
  /**
   * `plain` turns numbers into strings, so -3e2 appears as "-3E+2". The repeated key `a` stays as
   * two pairs in source order.
   */
  private val jsonTree = List(
    "a" -> List("1", "2.5", "-3E+2", true, null, "x\nyé"),
    "b" -> List("c" -> List(), "q\"k" -> "v"),
    "d" -> List(),
    "a" -> "2")

  @Test
  def jsonReadsTheSameTreeInEveryMode(): Unit = {
    val inMemory = readWith(new JsonDataFormat, SourceProvider(json))
    val streaming = readWith(new JsonDataFormat, SourceProvider(json), "streaming" -> true)
    val indexed = readWith(new JsonDataFormat, streamSource(json))
    assertEquals(jsonTree, plain(inMemory))
    assertEquals(jsonTree, plain(streaming))
    assertEquals(jsonTree, plain(indexed))
    // The class name shows the stream source was read by the indexed reader and not the in-memory
    // one.
    assertTrue(indexed.getClass.getName.contains("indexed"))
    // selection by key over the index: the first match and all matches
    val obj = indexed.evaluate.asInstanceOf[org.mule.weave.v2.model.structure.ObjectSeq]
    // `allKeyValuesOf` returns both `a` pairs in order. Index 1 is the later one, holding 2.
    assertEquals("2", plain(obj.allKeyValuesOf(KeyValue("a")).get.apply(1)._2))
    // Keys count from 0 in source order (a, b, d, a), so `d` is at 2. A missing key gives null,
    // not an empty result.
    assertEquals(2, obj.keyValueOfWithIndex(KeyValue("d")).index)
    assertNull(obj.keyValueOfWithIndex(KeyValue("z")))
  }

  @Test
  def malformedJsonReportsWhereItFails(): Unit = {
    // Both sources must fail the same way. In " [1,}" the columns are space 1, `[` 2, `1` 3, `,`
    // 4, `}` 5, hence [2:5]. The message quotes the line with a caret under that column.
    for (source <- Seq(SourceProvider("{\"a\":\n [1,}"), streamSource("{\"a\":\n [1,}"))) {
      val e = assertThrows(classOf[JsonReaderException], () => plain(readWith(new JsonDataFormat, source)))
      assertTrue(e.getMessage.startsWith("Unexpected character '}' at in@[2:5] (line:column)"), e.getMessage)
      assertTrue(e.getMessage.contains(" [1,}\n    ^"), e.getMessage)
    }
    // Empty input gets its own message instead of an unexpected-character report.
    assertEquals("Unable to parse empty input", assertThrows(classOf[JsonReaderException], () => plain(readWith(new JsonDataFormat, SourceProvider("")))).message)
    // a number's location is where it starts
    val numbers = readWith(new JsonDataFormat, SourceProvider("[1, 22]")).evaluate.asInstanceOf[org.mule.weave.v2.model.structure.ArraySeq]
    // In "[1, 22]" the second number starts at column 5 (`[` 1, `1` 2, `,` 3, space 4), so its
    // location is where its first digit is.
    assertEquals("[1:5]", numbers(1).get.location().asInstanceOf[org.mule.weave.v2.module.json.reader.indexed.JsonLocation].self.toString)
  }

  /**
   * The CSV covers a repeated `name` header, a quoted comma, doubled quotes, a CRLF line end, a
   * backslash-escaped comma, a blank line and a quoted value spanning two lines.
   */
  private val csv = "name,age,name\n\"Smith, J\",41,\"say \"\"hi\"\"\"\r\nAnn,30,a\\,b\n\nBo,\"multi\nline\"\n"

  @Test
  def csvReadsRecordsWithDuplicateHeadersInEveryMode(): Unit = {
    // The blank line yields no record. Bo's record has two fields, so the second `name` column is
    // absent from it rather than empty.
    val expected = List(
      List("name" -> "Smith, J", "age" -> "41", "name" -> "say \"hi\""),
      List("name" -> "Ann", "age" -> "30", "name" -> "a,b"),
      List("name" -> "Bo", "age" -> "multi\nline"))
    val modes = Seq(readWith(new CSVDataFormat, SourceProvider(csv)),
                    readWith(new CSVDataFormat, SourceProvider(csv), "streaming" -> true),
                    readWith(new CSVDataFormat, streamSource(csv)))
    // Each mode yields its own value class, so the three readers below are really different code
    // paths.
    assertTrue(modes(0).isInstanceOf[org.mule.weave.v2.module.csv.reader.CSVRecordsValue])
    assertTrue(modes(1).isInstanceOf[org.mule.weave.v2.module.csv.reader.StreamingCSVRecordsValue])
    assertTrue(modes(2).evaluate.isInstanceOf[org.mule.weave.v2.module.csv.reader.CSVIndexedArraySeq])
    for (value <- modes) {
      assertEquals(expected, plain(value))
      val records = value.evaluate.asInstanceOf[org.mule.weave.v2.model.structure.ArraySeq]
      val second = records(1).get.evaluate.asInstanceOf[org.mule.weave.v2.model.structure.ObjectSeq]
      // Both `name` columns come back in order. They are wrapped in an object value so `plain` can
      // flatten them like a record.
      assertEquals(List("name" -> "Ann", "name" -> "a,b"), plain(new org.mule.weave.v2.model.values.ObjectSeqObjectValue(second.allKeyValuesOf(KeyValue("name")).get, org.mule.weave.v2.model.capabilities.UnknownLocationCapable)))
      // Selecting a repeated key gives its first match.
      assertEquals("Ann", second.selectValue(KeyValue("name")).evaluate)
    }
    // With no header, columns are named `column_0`, `column_1` by position, and `;` separates
    // fields.
    val noHeader = readWith(new CSVDataFormat, SourceProvider("a;b\nc;d"), "header" -> false, "separator" -> ";")
    assertEquals(List(List("column_0" -> "a", "column_1" -> "b"), List("column_0" -> "c", "column_1" -> "d")), plain(noHeader))
    // The quote opening "open" is never closed. The error points to row 2 column 3, where that
    // quote starts (`1` 1, `,` 2, `"` 3).
    val e = assertThrows(classOf[CSVParsingException], () => plain(readWith(new CSVDataFormat, SourceProvider("a,b\n1,\"open\n"))))
    assertEquals("in@[2:3]", e.location.locationString)
  }

  /**
   * The XML covers a namespaced root with an attribute, an entity, CDATA, empty and
   * whitespace-only elements, an `xsi:nil` element that has text, and a nested namespaced element.
   */
  private val xml =
    """<?xml version="1.0"?>
      |<r:root xmlns:r="urn:r" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" id="7">
      |  <item kind="a">hello &amp; bye</item>
      |  <item><![CDATA[<b>]]></item>
      |  <empty/>
      |  <blank>  </blank>
      |  <gone xsi:nil="true">text</gone>
      |  <r:nested><leaf>1</leaf></r:nested>
      |</r:root>""".stripMargin

  @Test
  def xmlReadsTheSameTreeInEveryMode(): Unit = {
    // Keys show the namespace uri in braces and attributes in brackets, as `Plain.keyOf` builds
    // them. The `xmlns` declarations do not appear as attributes. Empty, blank and nil elements
    // all read as null, `gone` despite its text.
    val expected = List("{urn:r}root[@id=7]" -> List(
      "item[@kind=a]" -> "hello & bye",
      "item" -> "<b>",
      "empty" -> null,
      "blank" -> null,
      "gone" -> null,
      "{urn:r}nested" -> List("leaf" -> "1")))
    val inMemory = readWith(new XmlDataFormat, SourceProvider(xml))
    val streaming = readWith(new XmlDataFormat, SourceProvider(xml), "streaming" -> true)
    val indexed = readWith(new XmlDataFormat, streamSource(xml))
    for (value <- Seq(inMemory, streaming, indexed)) {
      assertEquals(expected, plain(value))
    }
    assertTrue(indexed.isInstanceOf[org.mule.weave.v2.module.xml.reader.indexed.XmlRoot])
    // The document is an object whose first pair is the root element; its value holds the root's
    // six children.
    val root = indexed.evaluate.asInstanceOf[org.mule.weave.v2.model.structure.ObjectSeq].apply(0)(ctx)._2.evaluate.asInstanceOf[org.mule.weave.v2.model.structure.ObjectSeq]
    // the indexed children can be walked more than once
    assertEquals(6, root.toIterator().size)
    assertEquals(6, root.toIterator().size)
    // The first `item` is a plain string value, while the CDATA child keeps its own value type.
    assertTrue(root.selectValue(KeyValue("item")).isInstanceOf[org.mule.weave.v2.model.values.StringValue])
    assertTrue(root.toIterator().toList(1)._2.isInstanceOf[XmlCDataValue])
    assertEquals(2, root.allKeyValuesOf(KeyValue("item")).get.size())
    // `nested` is found only when the key carries its namespace `urn:r`.
    assertNotNull(root.selectKeyValue(KeyValue(QualifiedName("nested", Some(org.mule.weave.v2.model.structure.Namespace("r", "urn:r"))))))
    // with mixed content honoured, the indexed reader keeps text between elements where it stands
    System.setProperty("weave.xml.honourMixedContentStructure", "true")
    // The property is read when the context is created, so it is set just for that construction
    // and cleared in `finally` so later contexts do not see it.
    val mixedCtx = try EvaluationContext() finally System.clearProperty("weave.xml.honourMixedContentStructure")
    val mixed = new XmlDataFormat().reader(streamSource("<a>hi <b>x</b> there</a>"))(mixedCtx).read("in")
    // Text before and after `<b>` becomes two separate text-field entries, kept in their positions
    // around `b`.
    assertEquals(List("a" -> List(TEXT_FIELD_NAME -> "hi ", "b" -> "x", TEXT_FIELD_NAME -> " there")), plain(mixed))
    // nullValueOn: none keeps blank text
    val kept = readWith(new XmlDataFormat, SourceProvider("<a><b> </b></a>"), "nullValueOn" -> "none")
    // With `nullValueOn` set to none, a whitespace-only element keeps its text " " instead of
    // reading as null.
    assertEquals(List("a" -> List("b" -> " ")), plain(kept))
  }

  @Test
  def malformedXmlReportsWhereItFails(): Unit = {
    // `</a>` closes while `<b>` is still open, on row 2, for both the in-memory and the stream
    // source.
    for (source <- Seq(SourceProvider("<a>\n<b></a>"), streamSource("<a>\n<b></a>"))) {
      val e = assertThrows(classOf[XmlParsingException], () => plain(readWith(new XmlDataFormat, source)))
      assertTrue(e.location.locationString.startsWith("[row,col]: [2,"), e.location.locationString)
    }
    // read as it goes, the error is met after the read has returned
    val streamed = assertThrows(classOf[XmlParsingException], () => plain(readWith(new XmlDataFormat, streamSource("<a>\n<b></a>"), "streaming" -> true)))
    assertTrue(streamed.location.locationString.startsWith("[row,col]: [2,"), streamed.location.locationString)
    // an error in text is met only when the text is taken, read whole or as it goes
    for (options <- Seq(Seq(), Seq("streaming" -> true))) {
      // The bare `&` on row 2 is reported only when `plain` takes the text, in both the whole and
      // the streaming read.
      val e = assertThrows(classOf[XmlParsingException], () => plain(readWith(new XmlDataFormat, SourceProvider("<a>\nx & y</a>"), options: _*)))
      assertTrue(e.location.locationString.startsWith("[row,col]: [2,"), e.location.locationString)
    }
  }

  @Test
  def xmlOptionsActThroughTheIndex(): Unit = {
    // The attribute value is longer than 5, so the read fails, and the message names the limit.
    val e = assertThrows(classOf[XmlParsingException], () => plain(readWith(new XmlDataFormat, streamSource("<r><a v=\"long-attribute-value\">1</a></r>"), "maxAttributeSize" -> 5)))
    assertEquals("Maximum attribute size limit (5) exceeded", e.message)
    // With `supportDtd` on, the internal entity `e` expands to "E" through the indexed reader.
    assertEquals(List("a" -> "E"), plain(readWith(new XmlDataFormat, streamSource("<!DOCTYPE a [<!ENTITY e \"E\">]><a>&e;</a>"), "supportDtd" -> true)))
  }

  @Test
  def formatsAreFoundByMimeTypeNameOrExtension(): Unit = {
    // A `+json` suffix is enough to pick JSON, and parameters such as charset are ignored.
    // `atom+xml` picks XML in the same way, and `text/plain` matches nothing.
    assertEquals("json", DataFormatManager.byContentType("application/vnd.example+json; charset=UTF-8").get.name())
    assertEquals("csv", DataFormatManager.byContentType("text/csv").get.name())
    assertEquals("xml", DataFormatManager.byContentType("application/atom+xml").get.name())
    assertEquals(None, DataFormatManager.byContentType("text/plain"))
    // The extension is taken from the end of a path and matched regardless of case. A name with no
    // extension gives None.
    assertEquals("csv", DataFormatManager.byExtension("/tmp/Data.CSV").get.name())
    assertEquals(None, DataFormatManager.byExtension("notes"))
    assertEquals("XML", DataFormatManager.byName("xml").get.label())
    // A value with no type/subtype form is rejected with an exception instead of giving None.
    assertThrows(classOf[InvalidMimeTypeExpression], () => DataFormatManager.byContentType("json"))
  }
}
