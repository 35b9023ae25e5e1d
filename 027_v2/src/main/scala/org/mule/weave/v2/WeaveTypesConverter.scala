/*
 * Converts Mule metadata types into DataWeave WeaveTypes, either a single type or a whole named
 * catalog. Both entry points go through transformToWeaveType, which gives each MetadataType
 * instance an id by identity. It then hands off to the recursive private toWeaveType, which maps
 * each metadata kind onto its weave counterpart and copies the supported annotations. Recursion is
 * cut by a stack of the types being converted: meeting one of them again yields a lazy
 * ReferenceType, resolved later from a map of converted types keyed by id. In catalog mode, object
 * types that carry a type id are also stored in that map and replaced by references, so each is
 * converted once; a per-instance counter keeps generated ids unique.
 */
package org.mule.weave.v2

import org.mule.metadata.api.annotation.DescriptionAnnotation
import org.mule.metadata.api.annotation.EnumAnnotation
import org.mule.metadata.api.annotation.ExampleAnnotation
import org.mule.metadata.api.annotation.LabelAnnotation
import org.mule.metadata.api.annotation.MetadataFormatPropertiesAnnotation
import org.mule.metadata.api.annotation.TypeAliasAnnotation
import org.mule.metadata.api.annotation.TypeAnnotation
import org.mule.metadata.api.annotation.TypeIdAnnotation
import org.mule.metadata.api.annotation.UniquesItemsAnnotation
import org.mule.metadata.api.model.AnyType
import org.mule.metadata.api.model.ArrayType
import org.mule.metadata.api.model.AttributeFieldType
import org.mule.metadata.api.model.AttributeKeyType
import org.mule.metadata.api.model.BinaryType
import org.mule.metadata.api.model.BooleanType
import org.mule.metadata.api.model.DateTimeType
import org.mule.metadata.api.model.DateType
import org.mule.metadata.api.model.FunctionParameter
import org.mule.metadata.api.model.FunctionType
import org.mule.metadata.api.model.IntersectionType
import org.mule.metadata.api.model.LocalDateTimeType
import org.mule.metadata.api.model.LocalTimeType
import org.mule.metadata.api.model.MetadataType
import org.mule.metadata.api.model.NothingType
import org.mule.metadata.api.model.NumberType
import org.mule.metadata.api.model.ObjectKeyType
import org.mule.metadata.api.model.ObjectType
import org.mule.metadata.api.model.PeriodType
import org.mule.metadata.api.model.RegexType
import org.mule.metadata.api.model.StringType
import org.mule.metadata.api.model.TimeType
import org.mule.metadata.api.model.TimeZoneType
import org.mule.metadata.api.model.TupleType
import org.mule.metadata.api.model.TypeParameterType
import org.mule.metadata.api.model.UnionType
import org.mule.metadata.api.model.VoidType
import org.mule.metadata.java.api.annotation.ClassInformationAnnotation
import org.mule.weave.v2.parser.ast.QName
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.ts.FunctionTypeParameter
import org.mule.weave.v2.ts.KeyType
import org.mule.weave.v2.ts.KeyValuePairType
import org.mule.weave.v2.ts.NameType
import org.mule.weave.v2.ts.NameValuePairType
import org.mule.weave.v2.ts.NullType
import org.mule.weave.v2.ts.ReferenceType
import org.mule.weave.v2.ts.TypeHelper
import org.mule.weave.v2.ts.TypeParameter
import org.mule.weave.v2.ts.WeaveType
import org.mule.weave.v2.ts.WeaveTypeAnnotation
import org.mule.weave.v2.utils.IdentityHashMap

import java.util.concurrent.atomic.AtomicLong
import java.util.{Optional, Set => JSet}
import javax.xml.namespace.{QName => XmlQName}
import org.mule.weave.v2.ts.WeaveTypeAnnotation.CLASS_PROPERTY_NAME

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
 * Holds the id counter between calls on the same instance. All other conversion state is created
 * per public call and passed down explicitly.
 */
class WeaveTypesConverter {

  import WeaveTypesConverter._

  /**
   * Supplies suffixes for anonymous ids and repeated type ids. getAndIncrement returns the value
   * before incrementing, so the first anonymous id on a new converter is "anonymousType_0".
   */
  private val sequencer: AtomicLong = new AtomicLong(0)

  /**
   * Keys are sanitised with toValidWeaveId before storage, so the result map is keyed by weave
   * ids, not by the original catalog keys.
   */
  def toWeaveCatalog(muleCatalog: Map[String, MetadataType]): Map[String, WeaveType] = {
    val catalog: mutable.Map[String, WeaveType] = mutable.Map()
    // Shared by every entry's conversion. Lazy references made while converting one entry resolve
    // against this same map, so it must not be replaced between entries.
    val typesCache: mutable.Map[String, WeaveType] = mutable.Map()
    // Pre-seeding by identity makes nested occurrences of a catalog entry take the catalog key (as
    // the valid weave id the entry is stored under) as their id, not their typeId or an anonymous id.
    val ids: IdentityHashMap[MetadataType, String] = IdentityHashMap()
    muleCatalog.foreach(entry => {
      ids.put(entry._2, toValidWeaveId(entry._1))
    })

    // The private toWeaveType is called directly for the entry itself. A top-level object with a
    // type id is therefore converted in full, while nested occurrences of it become references.
    muleCatalog.foreach((entry) => {
      val id: String = toValidWeaveId(entry._1)
      // An entry already converted inside an earlier entry keeps that declaration, not a reference to itself.
      catalog += (id -> typesCache.getOrElse(id, toWeaveType(id, entry._2, ArrayBuffer(), typesCache, expandedMode = true, ids)))
    })
    catalog.toMap
  }

  def toWeaveType(metadataType: MetadataType): WeaveType = {
    // Non-expanded mode with a fresh stack, context and id map, so nothing but the sequencer is
    // shared with earlier calls; only recursive occurrences become references.
    val weaveType: WeaveType = transformToWeaveType(metadataType, ArrayBuffer(), mutable.Map(), expandedMode = false, IdentityHashMap())
    //This annotation is use to recognize the original format that created the WeaveType, in this case MuleMetadataType
    weaveType.annotate(WeaveTypeAnnotation(METADATA_FORMAT_ANNOTATION, metadataType.getMetadataFormat.getId))
    weaveType
  }

  /**
   * For example, "com.foo-bar{x}#y" becomes "com_foo_bar_x__y" (any other character that is no letter, digit
   * or underscore, such as those of a URL, becomes "_" too). Different inputs can map to the same id.
   */
  def toValidWeaveId(id: String): String = {
    //Replaces the characters that are not valid in a weave identifier
    id.map({
      case '.' => '_'
      case '-' => '_'
      case '{' => '_'
      case '}' => '_'
      case '#' => '_'
      // Char.isLetterOrDigit also accepts non-ASCII letters and digits, so "é" is kept unchanged.
      case c if !c.isLetterOrDigit && c != '_' => '_'
      case c => c
    })
  }

  /**
   * The same MetadataType instance always gets the same id, because the first computed value is
   * stored in ids. For example, two distinct instances both tagged with type id "a.Person" get
   * "a_Person" and then, say, "a_Person_4". A pre-seeded catalog key equal to the sanitised type
   * id also forces the suffix.
   */
  def getIdFor(metadataType: MetadataType, ids: IdentityHashMap[MetadataType, String]): String = {
    ids.getOrElseUpdate(metadataType, {
      val typeId = getTypeIdAnnotation(metadataType)
      if (typeId.isPresent) {
        val typeIdValue = toValidWeaveId(typeId.get().getValue)
        //The id could be duplicated because the user has 2 objects with the same typeId in different levels, so we
        // add a suffix to keep it unique
        if (ids.values.toSeq.contains(typeIdValue)) {
          typeIdValue + "_" + sequencer.getAndIncrement()
        } else {
          typeIdValue
        }
      } else {
        ANONYMOUS_TYPE_PREFIX + sequencer.getAndIncrement()
      }
    })
  }

  /**
   * Entry point for every nested type. In expanded mode it converts and stores objects that carry
   * a type id, then returns a reference. In all other cases the type is converted inline under its
   * id.
   */
  private def transformToWeaveType(metadataType: MetadataType,
                                   stack: ArrayBuffer[MetadataType],
                                   context: mutable.Map[String, WeaveType],
                                   expandedMode: Boolean,
                                   ids: IdentityHashMap[MetadataType, String]): WeaveType = {
    val id: String = getIdFor(metadataType, ids)
    // In expanded mode, objects that carry a type id are converted and stored in the context. They
    // are replaced by a lazy reference that throws if the id is absent when resolved.
    if (expandedMode && isContainerType(metadataType) && getTypeIdAnnotation(metadataType).isPresent) {
      // Converted once: a later occurrence reuses the stored type.
      context.getOrElseUpdate(id, toWeaveType(id, metadataType, stack, context, expandedMode, ids))
      // The closure reads the context when the reference is resolved, not when it is built, so it
      // sees whatever entry is stored under the id at that moment.
      return ReferenceType(NameIdentifier(id), None, () => context.getOrElse(id, throw new RuntimeException(s"Invalid reference ${id}")))
    }
    toWeaveType(id, metadataType, stack, context, expandedMode, ids)
  }

  private def getTypeIdAnnotation(metadataType: MetadataType) = {
    metadataType.getAnnotation(classOf[TypeIdAnnotation])
  }

  /**
   * Only ObjectType counts here, so arrays, unions and scalars are never swapped for references at
   * the expanded-mode check or the already-converted check.
   */
  private def isContainerType(metadataType: MetadataType) = {
    metadataType.isInstanceOf[ObjectType]
  }

  /**
   * Uses reference equality, so structurally equal but distinct instances are not treated as
   * recursion.
   */
  def contains(stack: ArrayBuffer[MetadataType], metadataType: MetadataType): Boolean = {
    stack.exists(actual => actual eq metadataType)
  }

  private def toWeaveType(id: String,
                          metadataType: MetadataType,
                          stack: ArrayBuffer[MetadataType],
                          typesReference: mutable.Map[String, WeaveType],
                          expandedMode: Boolean,
                          ids: IdentityHashMap[MetadataType, String]): WeaveType = {

    // The type is still being converted further up the call chain. The reference resolves only
    // after that outer call stores its result under the same id, near the end of this method.
    if (contains(stack, metadataType)) {
      ReferenceType(NameIdentifier(id), None, () => typesReference.getOrElse(id, throw new RuntimeException(s"Invalid reference to recursive type ${id} this is likely to be a bug.")))
    } else if (typesReference.contains(id) && isContainerType(metadataType)) {
      ReferenceType(NameIdentifier(id), None, () => typesReference(id))
    } else {
      // Pushed before the children are converted, so any nested occurrence of this same instance
      // is detected as recursion.
      stack += metadataType
      val newWeaveType: WeaveType = metadataType match {
        case objectType: ObjectType =>
          // Named keys become qualified names; pattern keys become an unnamed NameType carrying a
          // "pattern" annotation. Optionality is the inverse of isRequired, and the repeated flag
          // is passed through.
          var fields: Seq[KeyValuePairType] = objectType.getFields.asScala.map(field => {
            val key: ObjectKeyType = field.getKey
            val name = if (key.isName) {
              NameType(Some(toWeaveQName(key.getName())))
            } else {
              NameType().annotate(WeaveTypeAnnotation(PATTERN_ANNOTATION, key.getPattern().toString))
            }
            val attrs: Iterable[NameValuePairType] = toWeaveAttributes(key)
            KeyValuePairType(KeyType(name, attrs.toSeq), transformToWeaveType(field.getValue, stack, typesReference, expandedMode, ids), !field.isRequired, field.isRepeated)
          }).toSeq
          // An open object with a restriction gains an extra optional field with an empty name and
          // the restriction's type. An open object without one adds no field and is only marked
          // not exact.
          if (objectType.isOpen) {
            val restrictionOption: Optional[MetadataType] = objectType.getOpenRestriction
            if (restrictionOption.isPresent) {
              val restrictionType: MetadataType = restrictionOption.get()
              fields = fields :+ KeyValuePairType(KeyType(NameType()), transformToWeaveType(restrictionType, stack, typesReference, expandedMode, ids), isOptional = true)
            }
          }
          org.mule.weave.v2.ts.ObjectType(fields, isExact = !objectType.isOpen, isOrdered = objectType.isOrdered)
        case arrayType: ArrayType =>
          val ofType: MetadataType = arrayType.getType
          org.mule.weave.v2.ts.ArrayType(transformToWeaveType(ofType, stack, typesReference, expandedMode, ids))
        case functionType: FunctionType =>
          // A function with no declared return type is given NullType as its return type.
          val returnType = if (functionType.getReturnType.isPresent) {
            transformToWeaveType(functionType.getReturnType.get(), stack, typesReference, expandedMode, ids)
          } else {
            NullType()
          }
          org.mule.weave.v2.ts.FunctionType(functionType.getParameters.asScala.map((ftp: FunctionParameter) => FunctionTypeParameter(ftp.getName, transformToWeaveType(ftp.getType, stack, typesReference, expandedMode, ids), ftp.isOptional)), returnType)
        case anyType: AnyType =>
          org.mule.weave.v2.ts.AnyType()
        case tupleType: TupleType =>
          // A tuple becomes an array whose single item type is whatever TypeHelper.unify makes of
          // the converted element types, so the type at each position is not kept.
          org.mule.weave.v2.ts.ArrayType(TypeHelper.unify(tupleType.getTypes.asScala.map(t => transformToWeaveType(t, stack, typesReference, expandedMode, ids))))
        case unionType: UnionType =>
          org.mule.weave.v2.ts.UnionType(unionType.getTypes.asScala.map(t => transformToWeaveType(t, stack, typesReference, expandedMode, ids)).toSeq)
        case nullType: org.mule.metadata.api.model.NullType =>
          NullType()
        case stringType: StringType => org.mule.weave.v2.ts.StringType()
        case booleanType: BooleanType => org.mule.weave.v2.ts.BooleanType()
        case dateTimeType: DateTimeType => org.mule.weave.v2.ts.DateTimeType()
        case regexType: RegexType => org.mule.weave.v2.ts.RegexType()
        case periodType: PeriodType => org.mule.weave.v2.ts.PeriodType()
        case localDateTimeType: LocalDateTimeType => org.mule.weave.v2.ts.LocalDateTimeType()
        case binaryType: BinaryType => org.mule.weave.v2.ts.BinaryType()
        // Metadata DateType maps to the weave local date type.
        case dateType: DateType => org.mule.weave.v2.ts.LocalDateType()
        case numberType: NumberType => org.mule.weave.v2.ts.NumberType()
        case timeType: TimeType => org.mule.weave.v2.ts.TimeType()
        case timeZoneType: TimeZoneType => org.mule.weave.v2.ts.TimeZoneType()
        case localTimeType: LocalTimeType => org.mule.weave.v2.ts.LocalTimeType()
        case nothingType: NothingType => org.mule.weave.v2.ts.NothingType()
        case voidType: VoidType =>
          NullType()
        case i: IntersectionType =>
          //Intersections are approximated as Any
          org.mule.weave.v2.ts.AnyType()
        case parameterType: TypeParameterType =>
          // Type parameters are stored under their bare name in the same map as ids, so every
          // occurrence of a parameter name reuses one TypeParameter instance; annotations added
          // below land on that shared instance.
          typesReference.getOrElseUpdate(parameterType.getName(), TypeParameter(parameterType.getName()))

      }
      //calculate and add stuff like example, displayName, etc
      val annotations: JSet[TypeAnnotation] = metadataType.getAnnotations
      // Alias, id, label, description, example and enum annotations are copied by their name and
      // value, and unique-items becomes a true flag. Class information is copied only for
      // instantiable non-map classes. Each format property becomes its own annotation, and every
      // other annotation is dropped.
      annotations.asScala.flatMap {
        case annotation: TypeAliasAnnotation => Some(WeaveTypeAnnotation(annotation.getName, annotation.getValue))
        case annotation: TypeIdAnnotation => Some(WeaveTypeAnnotation(annotation.getName, annotation.getValue))
        case annotation: LabelAnnotation => Some(WeaveTypeAnnotation(annotation.getName, annotation.getValue))
        case annotation: DescriptionAnnotation => Some(WeaveTypeAnnotation(annotation.getName, annotation.getValue))
        case annotation: EnumAnnotation[_] => Some(WeaveTypeAnnotation(annotation.getName, annotation.getValues))
        case annotation: ExampleAnnotation => Some(WeaveTypeAnnotation(annotation.getName, annotation.getValue))
        case annotation: UniquesItemsAnnotation => Some(WeaveTypeAnnotation(annotation.getName, value = true))
        case annotation: ClassInformationAnnotation if !annotation.isMap && annotation.isInstantiable =>
          Some(WeaveTypeAnnotation(CLASS_PROPERTY_NAME, annotation.getClassname))
        case format: MetadataFormatPropertiesAnnotation =>
          format.getValue.asScala.map(entry => WeaveTypeAnnotation(entry._1, entry._2))
        case _ => None
      }.foreach(typeAnnotation => newWeaveType.annotate(typeAnnotation))
      // Removes the entry pushed above. Nested calls push and pop in matching pairs, so the last
      // element is this type.
      stack.remove(stack.size - 1)
      //put the type in the context so further references are similar
      typesReference.put(id, newWeaveType)
      newWeaveType
    }
  }

  /**
   * Attribute values go through the public single-type conversion, which uses its own fresh state.
   * They therefore share no ids or references with the enclosing object and get the MetadataFormat
   * annotation. A key without a name gets an empty NameType, and optionality is the inverse of
   * isRequired.
   */
  def toWeaveAttributes(key: ObjectKeyType): Iterable[NameValuePairType] = {
    key.getAttributes.asScala.map((attr: AttributeFieldType) => {
      val attrKey: AttributeKeyType = attr.getKey
      val attrName = if (attrKey.isName) NameType(Some(toWeaveQName(attrKey.getName()))) else NameType()
      NameValuePairType(attrName, toWeaveType(attr.getValue), !attr.isRequired)
    })
  }

  def toWeaveQName(name: XmlQName): QName = {
    val uri: String = name.getNamespaceURI
    // A null or empty namespace URI becomes None; for example, {urn:x}item gives QName("item",
    // Some("urn:x")).
    QName(name.getLocalPart, if (uri == null || uri.isEmpty) None else Some(uri))
  }
}

/**
 * Each method builds a new converter, so the counter restarts at zero and two separate calls can
 * both produce "anonymousType_0".
 */
object WeaveTypesConverter {

  /**
   * Annotation name given to pattern-keyed fields in object conversion.
   */
  val PATTERN_ANNOTATION: String = "pattern"
  val METADATA_FORMAT_ANNOTATION: String = "MetadataFormat"
  /**
   * Prefix for ids of types that carry no type id annotation, followed by the counter value.
   */
  val ANONYMOUS_TYPE_PREFIX: String = "anonymousType_"

  def toWeaveCatalog(muleCatalog: Map[String, MetadataType]): Map[String, WeaveType] = new WeaveTypesConverter().toWeaveCatalog(muleCatalog)

  def toWeaveType(metadataType: MetadataType): WeaveType = new WeaveTypesConverter().toWeaveType(metadataType)

  def toValidWeaveId(id: String) = new WeaveTypesConverter().toValidWeaveId(id)
}
