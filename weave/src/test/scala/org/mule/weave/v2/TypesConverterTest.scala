/*
 * Checks the two converters between metadata types and weave types. WeaveTypesConverter turns
 * built metadata types into weave types or into a named catalog. MuleTypesConverter turns weave
 * types back and gives the types of the binding variables. The metadata model classes are imported
 * under M-prefixed aliases because the ts wildcard brings in weave type classes of the same names.
 * Most cases build JSON object types, make a self-recursive one with tree, and read fields through
 * field, which follows references.
 */
package org.mule.weave.v2

import java.util.regex.Pattern
import javax.xml.namespace.{QName => XmlQName}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mule.metadata.api.annotation.{EnumAnnotation, LabelAnnotation}
import org.mule.metadata.api.builder.BaseTypeBuilder
import org.mule.metadata.api.model.{MetadataFormat, MetadataType, ArrayType => MArrayType, ObjectType => MObjectType, StringType => MStringType}
import org.mule.weave.v2.ts._

import scala.collection.JavaConverters._

class TypesConverterTest {

  /**
   * A def, so every use starts a fresh builder; types built from it carry the JSON format, which
   * the first test expects back as the format annotation value json.
   */
  private def json = BaseTypeBuilder.create(MetadataFormat.JSON)

  /** An object whose `children` field holds an array of the object itself. */
  private def tree(id: Option[String]): MetadataType = {
    val obj = json.objectType()
    // Some(id) names the type and None leaves it anonymous; the catalog tests cover both.
    id.foreach(obj.id)
    obj.addField().key("name").value(json.stringType())
    // Passing the builder itself as the item type makes the type cyclic: children is an array of
    // this same object.
    obj.addField().key("children").value(json.arrayType().of(obj))
    obj.build()
  }

  /**
   * Returns the value type of the property whose KeyType holds a NameType with that name,
   * resolving a ReferenceType first so named or recursive types can be read; a missing name fails
   * on get and any other kind fails with a MatchError.
   */
  private def field(obj: WeaveType, name: String): WeaveType = obj match {
    case ObjectType(props, _, _) => props.find(_.key.asInstanceOf[KeyType].name == NameType(Some(parser.ast.QName(name)))).get.value
    case ref: ReferenceType => field(ref.resolveType(), name)
  }

  @Test
  def metadataTypeBecomesWeaveTypeWithItsAnnotations(): Unit = {
    val obj = json.objectType().label("Person")
    obj.addField().key("name").value(json.stringType().`with`(new EnumAnnotation[String](Array("ann", "bob")))).required(true)
    obj.addField().key("born").value(json.dateTimeType())
    obj.addField().key(Pattern.compile("x-.*")).value(json.numberType())
    val tagged = obj.addField().key(new XmlQName("ns1", "tag"))
    tagged.value(json.booleanType())
    tagged.addAttribute().name(new XmlQName("id")).value(json.numberType()).required(true)
    val weaveType = WeaveTypesConverter.toWeaveType(obj.build())
    // Traced through the printer: the object is exact, so it prints as {|...|}; only name was
    // required, so every other key gets ?; the pattern key has no name and prints as _; the tag
    // key prints its attribute in @(...) before the ? and drops its namespace.
    assertEquals("{|name: String, born?: DateTime, _?: Number, tag @(id: Number)?: Boolean|}", weaveType.toString)
    assertEquals(Some("json"), weaveType.getAnnotation(WeaveTypesConverter.METADATA_FORMAT_ANNOTATION).map(_.value))
    assertEquals(Some("Person"), weaveType.getAnnotation("label").map(_.value))
    assertArrayEquals(Array[AnyRef]("ann", "bob"), field(weaveType, "name").getAnnotation("enum").get.value.asInstanceOf[Array[AnyRef]])
    // Properties keep field order, so index 2 is the pattern field and index 3 the tagged one; the
    // pattern survives only as an annotation on the unnamed key.
    val patternKey = weaveType.asInstanceOf[ObjectType].properties(2).key.asInstanceOf[KeyType].name
    assertEquals(Some("x-.*"), patternKey.getAnnotation(WeaveTypesConverter.PATTERN_ANNOTATION).map(_.value))
    // value is an Option[QName] and ns is an Option, hence the nested Some: ns1 is kept on the
    // name even though it doesn't print.
    assertEquals(Some(Some("ns1")), weaveType.asInstanceOf[ObjectType].properties(3).key.asInstanceOf[KeyType].name.asInstanceOf[NameType].value.map(_.ns))
  }

  @Test
  def recursiveTypeBecomesReferenceToItself(): Unit = {
    val weaveType = WeaveTypesConverter.toWeaveType(tree(None))
    val ref = field(weaveType, "children").asInstanceOf[ArrayType].of.asInstanceOf[ReferenceType]
    // The reference resolves to the very instance of the converted outer object.
    assertSame(weaveType, ref.resolveType())
  }

  @Test
  def recursiveCatalogEntryResolvesWhateverItsKey(): Unit = {
    // The catalog name replaces each key character that is not a letter or digit with _, so ://
    // gives three underscores and }# gives two, which yields the name looked up below.
    val catalog = WeaveTypesConverter.toWeaveCatalog(Map("http://com.acme-tree{v1}#x" -> tree(None)))
    val entry = catalog("http___com_acme_tree_v1__x")
    val ref = field(entry, "children").asInstanceOf[ArrayType].of.asInstanceOf[ReferenceType]
    // The self reference takes the catalog name and resolves to the entry itself.
    assertEquals("http___com_acme_tree_v1__x", ref.referenceName.name)
    assertSame(entry, ref.resolveType())
  }

  @Test
  def recursiveTypedCatalogEntryEnds(): Unit = {
    val catalog = WeaveTypesConverter.toWeaveCatalog(Map("tree" -> tree(Some("Node"))))
    val ref = field(catalog("tree"), "children").asInstanceOf[ArrayType].of.asInstanceOf[ReferenceType]
    // With an id, resolving must end in an object type; only the kind is checked.
    assertTrue(ref.resolveType().isInstanceOf[ObjectType])
  }

  @Test
  def catalogEntryMetInsideAnEarlierEntryKeepsItsDeclaration(): Unit = {
    Seq(None, Some("Node")).foreach(id => {
      val person = tree(id)
      val cart = json.objectType()
      cart.addField().key("owner").value(person)
      // A two-entry immutable Map iterates in insertion order, so shop.cart is converted first and
      // meets person inside it before person's own entry.
      val catalog = WeaveTypesConverter.toWeaveCatalog(Map("shop.cart" -> cart.build(), "shop.person" -> person))
      // Either way, the self reference is named shop_person, and every field is optional because
      // none was marked required.
      assertEquals("{|name?: String, children?: Array<shop_person>|}", catalog("shop_person").toString, s"type id $id")
    })
  }

  @Test
  def typedObjectMetTwiceKeepsItsDefinition(): Unit = {
    val address = json.objectType().id("Address")
    address.addField().key("street").value(json.stringType())
    val built = address.build()
    val person = json.objectType()
    person.addField().key("home").value(built)
    person.addField().key("work").value(built)
    val catalog = WeaveTypesConverter.toWeaveCatalog(Map("person" -> person.build()))
    // Both uses of Address become references named by the type id, not inlined copies.
    val home = field(catalog("person"), "home").asInstanceOf[ReferenceType]
    val work = field(catalog("person"), "work").asInstanceOf[ReferenceType]
    assertEquals("Address", home.referenceName.name)
    // ReferenceType equality compares only the name, so two separate reference objects are equal.
    assertEquals(home, work)
    assertEquals("{|street?: String|}", work.resolveType().toString)
  }

  @Test
  def weaveTypeBecomesMetadataTypeAndBack(): Unit = {
    val source = json.objectType().label("Person")
    source.addField().key("name").value(json.stringType().`with`(new EnumAnnotation[String](Array("ann")))).required(true)
    source.addField().key("tags").value(json.arrayType().of(json.stringType()))
    val back = MuleTypesConverter.toMuleType(WeaveTypesConverter.toWeaveType(source.build())).asInstanceOf[MObjectType]
    assertEquals(MetadataFormat.JSON, back.getMetadataFormat)
    assertEquals("Person", back.getAnnotation(classOf[LabelAnnotation]).get.getValue)
    // Not open, matching the exact {|...|} form on the weave side.
    assertFalse(back.isOpen)
    val name = back.getFieldByName("name").get
    assertTrue(name.isRequired)
    assertArrayEquals(Array[AnyRef]("ann"), name.getValue.getAnnotation(classOf[EnumAnnotation[AnyRef]]).get.getValues.asInstanceOf[Array[AnyRef]])
    assertTrue(back.getFieldByName("tags").get.getValue.asInstanceOf[MArrayType].getType.isInstanceOf[MStringType])
  }

  @Test
  def recursiveWeaveTypeBecomesCyclicMetadataType(): Unit = {
    val back = MuleTypesConverter.toMuleType(WeaveTypesConverter.toWeaveType(tree(None))).asInstanceOf[MObjectType]
    // The cycle closes on the same instance: the item type of children is the outer object type
    // itself.
    assertSame(back, back.getFieldByName("children").get.getValue.asInstanceOf[MArrayType].getType)
  }

  @Test
  def bindingTypes(): Unit = {
    val mule = MuleTypesConverter.toMuleType(MuleTypesConverter.muleVariable()).asInstanceOf[MObjectType]
    // Compared in order, so the fields must come as host, clusterId, nodeId, home.
    assertEquals(List("host", "clusterId", "nodeId", "home"), mule.getFields.asScala.map(_.getKey.getName.getLocalPart).toList)
    assertTrue(mule.getFields.asScala.forall(_.getValue.isInstanceOf[MStringType]))
    val server = MuleTypesConverter.toMuleType(MuleTypesConverter.serverVariable()).asInstanceOf[MObjectType]
    // Full name, because TimeZoneType alone would mean the weave type from the ts import.
    assertTrue(server.getFieldByName("timeZone").get.getValue.isInstanceOf[org.mule.metadata.api.model.TimeZoneType])
    val error = MuleTypesConverter.toMuleType(MuleTypesConverter.errorVariable()).asInstanceOf[MObjectType]
    assertTrue(error.getFieldByName("errorType").get.getValue.asInstanceOf[MObjectType].getFieldByName("namespace").isPresent)
    assertTrue(MuleTypesConverter.toMuleType(MuleTypesConverter.appVariable()).asInstanceOf[MObjectType].getFieldByName("standalone").isPresent)
  }
}
