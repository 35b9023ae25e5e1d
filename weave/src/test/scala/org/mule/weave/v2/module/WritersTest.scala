package org.mule.weave.v2.module

import _root_.java.io.ByteArrayOutputStream
import _root_.java.nio.charset.StandardCharsets

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mule.weave.v2.model.structure._
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.module.Plain._
import org.mule.weave.v2.module.csv.CSVDataFormat
import org.mule.weave.v2.module.json.JsonDataFormat
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.module.writer.WriterHelper
import org.mule.weave.v2.module.xml.XmlDataFormat
import org.mule.weave.v2.module.xml.exception.XmlInvalidStructureException
import org.mule.weave.v2.module.xml.values.XmlCDataValue

class WritersTest {

  private def write(format: DataFormat[_, _], value: Value[_], options: (String, Any)*): String = {
    val out = new ByteArrayOutputStream()
    val writer = format.writer(Some(out))
    options.foreach(o => writer.settings.asInstanceOf[org.mule.weave.v2.module.option.Settings].set(o._1, o._2))
    writer.write(value)
    new String(out.toByteArray, StandardCharsets.UTF_8)
  }

  private def obj(pairs: (Value[QualifiedName], Value[_])*): ObjectValue = ObjectValue(ObjectSeq(pairs.map(p => KeyValuePair(p._1, p._2))))

  private def arr(values: Value[_]*): ArrayValue = ArrayValue(ArraySeq(values))

  private def num(n: String): NumberValue = NumberValue(spire.math.Number(n))

  @Test
  def jsonEscapesAndNests(): Unit = {
    val value = obj(KeyValue("a\"b") -> StringValue("q\"\\/\n\t\u0001é"), KeyValue("n") -> arr(num("1.5"), BooleanValue(true), NullValue, obj(), arr()))
    assertEquals("{\"a\\\"b\":\"q\\\"\\\\/\\n\\t\\u0001é\",\"n\":[1.5,true,null,{},[]]}", write(new JsonDataFormat, value, "indent" -> false))
    assertEquals("{\n  \"n\": [\n    1,\n    {}\n  ]\n}", write(new JsonDataFormat, obj(KeyValue("n") -> arr(num("1"), obj()))))
    // what the writer writes, the reader reads back
    val text = write(new JsonDataFormat, value)
    assertEquals(plain(value), plain(readWith(new JsonDataFormat, SourceProvider(text))))
  }

  @Test
  def jsonEscapesWhatItsEncodingCannotWrite(): Unit = {
    val value = obj(KeyValue("s") -> StringValue("Zo\u00eb \u4e2d\ud83d\ude00"))
    val text = write(new JsonDataFormat, value, "indent" -> false, "encoding" -> "US-ASCII")
    assertEquals("{\"s\":\"Zo\\u00eb \\u4e2d\\ud83d\\ude00\"}", text)
    assertEquals(plain(value), plain(readWith(new JsonDataFormat, SourceProvider(text))))
    assertEquals("{\"s\":\"Zo\u00eb \u4e2d\ud83d\ude00\"}", write(new JsonDataFormat, value, "indent" -> false))
  }

  @Test
  def xmlWritesNamespacesAttributesTextAndCData(): Unit = {
    val ns = Some(Namespace("o", "urn:o"))
    val attrs = Some(AttributesValue(Seq(NameValuePair(NameValue(QualifiedName("id", None)), StringValue("a\"<&")),
      NameValuePair(NameValue(QualifiedName("ref", ns)), StringValue("r")))))
    val value = obj(KeyValue(QualifiedName("root", ns), attrs) -> obj(
      KeyValue(QualifiedName("item", ns)) -> arr(StringValue("x < y & z"), new XmlCDataValue("<b>]]>")),
      KeyValue("mixed") -> obj(KeyValue(WriterHelper.TEXT_FIELD_NAME) -> StringValue("t "), KeyValue("b") -> num("2")),
      KeyValue(QualifiedName("other", Some(Namespace("", "urn:d")))) -> NullValue))
    assertEquals(
      "<o:root xmlns:o=\"urn:o\" id=\"a&quot;&lt;&amp;\" o:ref=\"r\">" +
        "<o:item>x &lt; y &amp; z</o:item><o:item><![CDATA[<b>]]]]><![CDATA[>]]></o:item>" +
        "<mixed>t <b>2</b></mixed><other xmlns=\"urn:d\"/></o:root>",
      write(new XmlDataFormat, value, "indent" -> false, "writeDeclaration" -> false))
    assertEquals(List("{urn:o}root[@id=a\"<&,@ref=r]" -> List("{urn:o}item" -> "x < y & z", "{urn:o}item" -> "<b>]]>",
      "mixed" -> List("b" -> "2", WriterHelper.TEXT_FIELD_NAME -> "t "), "{urn:d}other" -> null)),
      plain(readWith(new XmlDataFormat, SourceProvider(write(new XmlDataFormat, value)))))
    // a namespaced attribute without a prefix takes one: unprefixed it would be in no namespace
    val unprefixed = obj(KeyValue(QualifiedName("e", None), Some(AttributesValue(Seq(NameValuePair(NameValue(QualifiedName("a", Some(Namespace("", "urn:a")))), StringValue("v")))))) -> NullValue)
    assertEquals("<e xmlns:ns0=\"urn:a\" ns0:a=\"v\"/>", write(new XmlDataFormat, unprefixed, "indent" -> false, "writeDeclaration" -> false))
    assertThrows(classOf[XmlInvalidStructureException], () => write(new XmlDataFormat, obj(KeyValue("a") -> num("1"), KeyValue("b") -> num("2"))))
    assertThrows(classOf[XmlInvalidStructureException], () => write(new XmlDataFormat, arr(obj())))
    assertThrows(classOf[XmlInvalidStructureException], () => write(new XmlDataFormat, obj(KeyValue("a") -> arr(num("1"), num("2")))))
  }

  @Test
  def xmlWritesCharacterReferencesForWhatItsEncodingCannotWriteAndForCarriageReturns(): Unit = {
    val value = obj(KeyValue(QualifiedName("r", None), Some(AttributesValue(Seq(NameValuePair(NameValue(QualifiedName("a", None)), StringValue("\r\u4e2d")))))) ->
      StringValue("\u4e2d\ud83d\ude00\r x"))
    val text = write(new XmlDataFormat, value, "encoding" -> "ISO-8859-1", "writeDeclaration" -> false)
    assertEquals("<r a=\"&#13;&#20013;\">&#20013;&#128512;&#13; x</r>", text)
    assertEquals(plain(value), plain(readWith(new XmlDataFormat, SourceProvider(text))))
    // a CDATA section can hold no character reference, so such text is written escaped
    val cdata = obj(KeyValue("c") -> new XmlCDataValue("<\u4e2d\r>"))
    val cdataText = write(new XmlDataFormat, cdata, "encoding" -> "ISO-8859-1", "writeDeclaration" -> false)
    assertEquals("<c>&lt;&#20013;&#13;&gt;</c>", cdataText)
    assertEquals(plain(cdata), plain(readWith(new XmlDataFormat, SourceProvider(cdataText))))
  }

  @Test
  def xmlWritesNoLineForAnEmptyArray(): Unit = {
    val value = obj(KeyValue("d") -> obj(KeyValue("e") -> arr(), KeyValue("f") -> num("1")))
    assertEquals("<d>\n  <f>1</f>\n</d>", write(new XmlDataFormat, value, "writeDeclaration" -> false))
  }

  @Test
  def csvWritesHeaderAndQuotesWhatNeedsIt(): Unit = {
    val rows = arr(
      obj(KeyValue("name") -> StringValue("Smith, J"), KeyValue("note") -> StringValue("say \"hi\"\nbye"), KeyValue("n") -> num("3")),
      obj(KeyValue("name") -> StringValue("a\\b"), KeyValue("note") -> NullValue, KeyValue("n") -> BooleanValue(false)))
    val text = write(new CSVDataFormat, rows)
    assertEquals("name,note,n\n\"Smith, J\",\"say \"\"hi\"\"\nbye\",3\n\"a\\\\b\",,false\n", text)
    assertEquals(List(List("name" -> "Smith, J", "note" -> "say \"hi\"\nbye", "n" -> "3"), List("name" -> "a\\b", "note" -> "", "n" -> "false")),
      plain(readWith(new CSVDataFormat, SourceProvider(text))))
    assertEquals("\"x\";\"1\"\n", write(new CSVDataFormat, arr(obj(KeyValue("a") -> StringValue("x"), KeyValue("b") -> num("1"))), "header" -> false, "separator" -> ";", "quoteValues" -> true))
    assertThrows(classOf[org.mule.weave.v2.exception.CannotWriteTypeException], () => write(new CSVDataFormat, arr(obj(KeyValue("a") -> arr()))))
  }

  @Test
  def csvWritesEachValueUnderTheColumnOfItsKey(): Unit = {
    val rows = arr(obj(KeyValue("a") -> num("1"), KeyValue("b") -> num("2"), KeyValue("a") -> num("3")),
      obj(KeyValue("b") -> num("4"), KeyValue("a") -> num("5"), KeyValue("a") -> num("6")), obj(KeyValue("a") -> num("7")))
    assertEquals("a,b,a\n1,2,3\n5,4,6\n7,,\n", write(new CSVDataFormat, rows))
  }
}
