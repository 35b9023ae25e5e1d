/*
 * Converts DataWeave type descriptions into Mule metadata types. The two public toMuleType
 * overloads choose a format and call the private recursive transformToMuleType. That method walks
 * the weave type tree with one BaseTypeBuilder per node and shares an identity map from weave
 * types to builders, so recursive or repeated types reuse a single builder. After each node is
 * built, its weave annotations are copied onto the builder as Mule annotations or reader
 * properties. The object also supplies fixed object types for the error, app, server and mule
 * variables.
 */
package org.mule.weave.v2

import java.util.regex.Pattern

import javax.xml.namespace.{QName => JavaQName}
import org.mule.metadata.api.annotation.{DescriptionAnnotation, EnumAnnotation, ExampleAnnotation, LabelAnnotation, TypeAliasAnnotation}
import org.mule.metadata.api.annotation.{MetadataFormatPropertiesAnnotation, TypeIdAnnotation, UniquesItemsAnnotation}
import org.mule.metadata.api.builder.{BaseTypeBuilder, TypeBuilder, WithAnnotation}
import org.mule.metadata.api.model.{MetadataFormat, MetadataType}
import org.mule.metadata.java.api.annotation.ClassInformationAnnotation
import org.mule.weave.v2.parser.ast.QName
import org.mule.weave.v2.ts._
import org.mule.weave.v2.utils.IdentityHashMap

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
  * Converts from a WeaveType defined in Data Weave to a Mule
  * MetadataType
  */
object MuleTypesConverter {

  val CSV_ID: String = MetadataFormat.CSV.getId
  val XML_ID: String = MetadataFormat.XML.getId
  val JSON_ID: String = MetadataFormat.JSON.getId
  val JAVA_ID: String = MetadataFormat.JAVA.getId
  /**
   * Fallback format for the single-argument toMuleType when the weave type carries no format
   * annotation.
   */
  val WEAVE_DATA_FORMAT: MetadataFormat = new MetadataFormat("Data Weave", "Weave", "application/weave")

  /**
    * Transform a weave type into a mule type.
    *
    * @param wtype            , the type to transform
    * @param format           , the format of the type
    * @param sample           , an example of that type
    * @param mimeTypeProperties, additional properties of the mimeType, normally reader properties
    * @return
    */
  def toMuleType(wtype: WeaveType, format: MetadataFormat, sample: Option[String] = None, mimeTypeProperties: Map[String, String] = Map()): MetadataType = {
    // Both flags affect only the root call, because nested calls use the defaults of true. If the
    // caller gives a sample or properties, the root's own "example" annotation and collected
    // reader properties are skipped, so only the caller's values are attached below.
    val builder = transformToMuleType(wtype, format, IdentityHashMap(), mimeTypeProperties.isEmpty, sample.isEmpty)

    builder match {
      // Sample and properties are attached only when the root builder accepts annotations; any
      // other builder is built without them.
      case withAnnotation: WithAnnotation[_] =>
        if (sample.isDefined) {
          withAnnotation.`with`(new ExampleAnnotation(sample.get))
        }
        if (mimeTypeProperties.nonEmpty) {
          withAnnotation.`with`(new MetadataFormatPropertiesAnnotation(mimeTypeProperties.asJava))
        }
      case _ =>
    }
    builder.build()
  }

  /**
    * Base process to transform a weave type to a metadata type, it will calculate the format
    *
    * @param wtype , the type
    * @return
    */
  def toMuleType(wtype: WeaveType): MetadataType = {
    // A fresh identity map per call means builders are never shared between separate conversions.
    transformToMuleType(wtype, getFormat(wtype).getOrElse(WEAVE_DATA_FORMAT), IdentityHashMap()).build()
  }

  /**
    * Calculates the format from the metadata format annotation of the Weave type
    *
    * @param wtype , the type
    * @return the format, if the type is annotated with one
    */
  def getFormat(wtype: WeaveType): Option[MetadataFormat] = {
    // Known ids map to the predefined formats; any other id gets a new format, e.g. "yaml" becomes
    // name "Yaml", id "yaml", mime type "application/yaml".
    wtype.getAnnotation(WeaveTypesConverter.METADATA_FORMAT_ANNOTATION).map((annotation: WeaveTypeAnnotation) => {
      annotation.value.toString match {
        case CSV_ID => MetadataFormat.CSV
        case XML_ID => MetadataFormat.XML
        case JSON_ID => MetadataFormat.JSON
        case JAVA_ID => MetadataFormat.JAVA
        case other => new MetadataFormat(other.capitalize, other, s"application/${other.toLowerCase()}")
      }
    })
  }

  /**
   * Recursive worker returning an unbuilt builder. Object, array and union builders are put into
   * referenceBuilder before their children are converted, so a reference that cycles back to an
   * enclosing type finds the in-progress builder instead of recursing forever.
   */
  private def transformToMuleType(wtype: WeaveType, format: MetadataFormat, referenceBuilder: IdentityHashMap[WeaveType, TypeBuilder[_ <: MetadataType]], addReaderProperties: Boolean = true, addExampleAnnotation: Boolean = true): TypeBuilder[_ <: MetadataType] = {

    val metaDataBuilder = BaseTypeBuilder.create(format)

    val builder: TypeBuilder[_ <: MetadataType] = wtype match {
      case ObjectType(properties, close, ordered) =>
        val objectBuilder = metaDataBuilder.objectType()
        // A closed weave object stays closed; otherwise extra fields are allowed.
        if (!close) {
          objectBuilder.open();
        }
        objectBuilder.ordered(ordered)
        // Registered before the properties are visited so self-referencing properties resolve to
        // this builder.
        referenceBuilder.put(wtype, objectBuilder)
        properties.foreach(prop => {
          prop.key match {
            case KeyType(keyName, attrs) =>
              keyName match {
                case NameType(Some(qName)) =>
                  val field = objectBuilder.addField()
                  val key = field.key(new JavaQName(qName.ns.orNull, qName.name))
                  // A property value with its own format annotation is converted in that format;
                  // otherwise it inherits the enclosing format. Attributes below always use the
                  // enclosing format.
                  field.value(transformToMuleType(prop.value, this.getFormat(prop.value).getOrElse(format), referenceBuilder))
                  // Attributes whose name is not a concrete QName are ignored.
                  attrs.foreach {
                    attr =>
                      attr.name match {
                        case NameType(Some(attrName)) =>
                          val attrBuilder = key.addAttribute()
                          attrBuilder.name(new JavaQName(attrName.ns.orNull, attrName.name))
                          attrBuilder.value(transformToMuleType(attr.value, format, referenceBuilder))
                          attrBuilder.required(!attr.optional)
                        case _ =>
                      }
                  }

                  field.required(!prop.optional)
                  field.repeated(prop.repeated)
                // A key without a concrete name becomes a regex-keyed field when it has a pattern
                // annotation; otherwise its value type describes every extra field of an open
                // object.
                case nameType@NameType(None) =>
                  if (nameType.hasAnnotation(WeaveTypesConverter.PATTERN_ANNOTATION)) {
                    val value = nameType.getAnnotation(WeaveTypesConverter.PATTERN_ANNOTATION).get
                    val pattern = Pattern.compile(value.value.toString)
                    val fieldTypeBuilder = objectBuilder.addField()
                    fieldTypeBuilder.key(pattern)
                    fieldTypeBuilder.value(transformToMuleType(prop.value, format, referenceBuilder))
                  } else {
                    objectBuilder.openWith(transformToMuleType(prop.value, format, referenceBuilder))
                  }
                case _ =>
              }
            case _ =>
          }
        })
        objectBuilder
      case referenceType: ReferenceType =>
        // The cache is searched by identity first, then by structural equality over every entry in
        // a linear scan. A cached hit returns through `return`, which also skips the annotation
        // copying at the end of this method.
        val weaveType = referenceType.resolveType()
        val maybeBuilder = referenceBuilder.get(weaveType).orElse(referenceBuilder.find {
          entry =>
            TypeHelper.areStructurallyEqual(entry._1, weaveType)
        }.map(_._2))
        if (maybeBuilder.isDefined) {
          return maybeBuilder.get
        } else {
          // The recursive call already applied the resolved type's annotations; the reference's
          // own annotations are then added to the same builder by the block below.
          val result: TypeBuilder[_ <: MetadataType] = transformToMuleType(weaveType, format, referenceBuilder)
          referenceBuilder.put(weaveType, result)
          result
        }
      case arrayType: ArrayType =>
        val itemType = arrayType.of
        val arrayTypeBuilder = metaDataBuilder.arrayType
        referenceBuilder.put(wtype, arrayTypeBuilder)
        // The value returned by of(...) is the builder for this case.
        arrayTypeBuilder.of(transformToMuleType(itemType, format, referenceBuilder))
      case unionType: UnionType =>
        val members = unionType.of
        val unionBuilder = metaDataBuilder.unionType()
        referenceBuilder.put(wtype, unionBuilder)
        members.foreach {
          member =>
            unionBuilder.of(transformToMuleType(member, format, referenceBuilder))
        }
        unionBuilder
      // Keys, names and namespaces all map to plain strings.
      case StringType(_) | KeyType(_, _) | _: NamespaceType | NameType(_) =>
        metaDataBuilder.stringType()
      // Types, URIs and any have no closer Mule counterpart, so they become any.
      case _: AnyType | _: TypeType | _: UriType =>
        metaDataBuilder.anyType()
      case BooleanType(_) =>
        metaDataBuilder.booleanType()
      case _: NumberType =>
        metaDataBuilder.numberType()
      case _: DateTimeType =>
        metaDataBuilder.dateTimeType()
      case _: LocalDateType =>
        metaDataBuilder.dateType()
      case _: TimeType =>
        metaDataBuilder.timeType()
      case _: BinaryType =>
        metaDataBuilder.binaryType()
      case _: NullType =>
        metaDataBuilder.nullType()
      case _: NothingType =>
        metaDataBuilder.nothingType()
      case _: RangeType =>
        // A range becomes an array of numbers.
        val arrayTypeBuilder = metaDataBuilder.arrayType()
        arrayTypeBuilder.of().numberType()
        arrayTypeBuilder
      case _: LocalDateTimeType =>
        metaDataBuilder.localDateTimeType()
      case _: LocalTimeType =>
        metaDataBuilder.localTimeType()
      case TimeZoneType() =>
        metaDataBuilder.timeZoneType()
      case _: PeriodType =>
        metaDataBuilder.periodType()
      case _: RegexType =>
        metaDataBuilder.regexType()
      case functionType: FunctionType =>
        val args = functionType.params
        val returnType = functionType.returnType
        val functionBuilder = metaDataBuilder.functionType()
        // Parameter order is preserved, and each weave parameter's optional flag chooses between
        // optional and required parameters.
        args.foreach {
          arg =>
            if (arg.optional) {
              functionBuilder.addOptionalParameterOf(arg.name, transformToMuleType(arg.wtype, format, referenceBuilder))
            } else {
              functionBuilder.addParameterOf(arg.name, transformToMuleType(arg.wtype, format, referenceBuilder))
            }
        }
        functionBuilder.returnType(transformToMuleType(returnType, format, referenceBuilder))
        functionBuilder
      case typeParameter: TypeParameter =>
        val name = typeParameter.name
        val baseType = typeParameter.top
        val bottom = typeParameter.bottom
        // A bounded type parameter becomes its upper bound, else its lower bound, else a named
        // type parameter; e.g. a parameter bounded above by Number becomes a number type.
        baseType.map(top => transformToMuleType(top, format, referenceBuilder)).orElse(bottom.map(bottom => transformToMuleType(bottom, format, referenceBuilder))).getOrElse(metaDataBuilder.typeParameter(name))
      // Dynamic return types are not resolved here and become any.
      case _: DynamicReturnType =>
        metaDataBuilder.anyType()

    }
    // Copy the weave annotations onto the builder, the unknown ones become reader properties
    builder match {
      case withAnnotation: WithAnnotation[_] =>
        // Collects annotations with no Mule equivalent as name/value strings.
        val readerProperties = new mutable.HashMap[String, String]()
        wtype.annotations.flatMap {
          annotation =>
            val annotationValue = annotation.name match {
              case "typeId" => Some(new TypeIdAnnotation(annotation.value.toString))
              case "typeAlias" => Some(new TypeAliasAnnotation(annotation.value.toString))
              case "label" => Some(new LabelAnnotation(annotation.value.toString))
              case "description" => Some(new DescriptionAnnotation(annotation.value.toString))
              // An array value becomes the enum values directly; any other value is stringified
              // into a single-element enum.
              case "enum" => annotation.value match {
                case values: Array[Object] => Some(new EnumAnnotation[Object](values))
                case value => Some(new EnumAnnotation[Object](Array(value.toString)))
              }
              // Suppressed only at the root when toMuleType was given an explicit sample.
              case "example" => if (addExampleAnnotation) {
                Some(new ExampleAnnotation(annotation.value.toString))
              } else {
                None
              }
              case "uniques" => Some(new UniquesItemsAnnotation())
              // The format annotation was already used by getFormat to choose the format, so it is
              // not copied.
              case WeaveTypesConverter.METADATA_FORMAT_ANNOTATION => None
              case WeaveTypeAnnotation.CLASS_PROPERTY_NAME =>
                // Only the class name comes from the annotation; every other argument is a fixed
                // value, with java.lang.Object passed as a fixed string.
                Some(new ClassInformationAnnotation(annotation.value.toString, // className
                  true,
                  false,
                  true,
                  false,
                  false,
                  new java.util.ArrayList[String](),
                  "java.lang.Object",
                  new java.util.ArrayList[String](),
                  false
                ))
              // Documentation annotations are dropped.
              case WeaveTypeAnnotation.DOCUMENTATION_ANNOTATION => None
              case _ =>
                // For example, an annotation named "separator" with value ";" becomes the reader
                // property separator=";".
                readerProperties.put(annotation.name, annotation.value.toString)
                None
            }
            annotationValue
        }.foreach { annotationValue: org.mule.metadata.api.annotation.TypeAnnotation =>
          withAnnotation.`with`(annotationValue)
        }

        // No properties annotation is added when nothing was collected or the caller supplied its
        // own properties for the root.
        if (addReaderProperties && readerProperties.nonEmpty) {
          withAnnotation.`with`(new MetadataFormatPropertiesAnnotation(readerProperties.asJava))
        }

      case _ =>
    }
    builder

  }

  /**
   * Type of the error variable: two string descriptions plus an errorType object holding string
   * identifier and namespace.
   */
  def errorVariable(): ObjectType = {
    ObjectType(Seq(
      KeyValuePairType(KeyType(NameType(Some(QName("description")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("detailedDescription")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("errorType")))), ObjectType(Seq(
        KeyValuePairType(KeyType(NameType(Some(QName("identifier")))), StringType()),
        KeyValuePairType(KeyType(NameType(Some(QName("namespace")))), StringType())
      )))))
  }

  /**
   * Type of the app variable; registry is an empty object type and standalone is a boolean.
   */
  def appVariable(): ObjectType = {
    ObjectType(Seq(
      KeyValuePairType(KeyType(NameType(Some(QName("name")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("encoding")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("workDir")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("registry")))), ObjectType()),
      KeyValuePairType(KeyType(NameType(Some(QName("standalone")))), BooleanType())))
  }

  /**
   * Type of the server variable; every field is a string except timeZone, which is a time zone
   * type.
   */
  def serverVariable(): ObjectType = {
    ObjectType(Seq(
      KeyValuePairType(KeyType(NameType(Some(QName("host")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("ip")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("timeZone")))), TimeZoneType()),
      KeyValuePairType(KeyType(NameType(Some(QName("tmpDir")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("fileSeparator")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("osName")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("osArch")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("javaVersion")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("javaVendor")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("userName")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("userHome")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("userDir")))), StringType())))
  }

  /**
   * Type of the mule variable, made of four string fields.
   */
  def muleVariable(): ObjectType = {
    ObjectType(Seq(
      KeyValuePairType(KeyType(NameType(Some(QName("host")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("clusterId")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("nodeId")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("home")))), StringType())
    ))
  }

}
