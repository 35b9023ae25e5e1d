/*
 * Reads a schema text into a metadata type by walking its JSON tree. load checks and parses the
 * root schema, stores it in documents under its URI without the fragment, and resolves the
 * requested pointer. typeOf, referenced and reference then build types recursively, with fill and
 * kind choosing the shape and adding metadata and enum values. references maps each
 * document#pointer location to its builder, which is stored before the location's parts are read,
 * so a $ref back to a location still being built reuses that builder and forms a cycle. Both maps
 * belong to the instance and are not cleared between load calls.
 */
package org.mule.metadata.json.api;

import static org.mule.metadata.json.api.utils.SchemaMetadataUtils.applyCommonMetadata;
import static org.mule.metadata.json.api.utils.SchemaTypeUtils.isArraySchema;
import static org.mule.metadata.json.api.utils.SchemaTypeUtils.isBooleanSchema;
import static org.mule.metadata.json.api.utils.SchemaTypeUtils.isCombinedSchema;
import static org.mule.metadata.json.api.utils.SchemaTypeUtils.isEmptySchema;
import static org.mule.metadata.json.api.utils.SchemaTypeUtils.isEnumSchema;
import static org.mule.metadata.json.api.utils.SchemaTypeUtils.isNullSchema;
import static org.mule.metadata.json.api.utils.SchemaTypeUtils.isNumberSchema;
import static org.mule.metadata.json.api.utils.SchemaTypeUtils.isObjectSchema;
import static org.mule.metadata.json.api.utils.SchemaTypeUtils.isReferenceSchema;
import static org.mule.metadata.json.api.utils.SchemaTypeUtils.isStringSchema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.networknt.schema.keyword.KeywordType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.mule.metadata.api.annotation.EnumAnnotation;
import org.mule.metadata.api.annotation.UniquesItemsAnnotation;
import org.mule.metadata.api.builder.AbstractBuilder;
import org.mule.metadata.api.builder.ArrayTypeBuilder;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.IntersectionTypeBuilder;
import org.mule.metadata.api.builder.ObjectFieldTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.builder.TupleTypeBuilder;
import org.mule.metadata.api.builder.TypeBuilder;
import org.mule.metadata.api.builder.UnionTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.json.api.utils.SchemaHelper;

/**
 * Loads a JSON schema into a metadata type of the JSON format. Objects, arrays (and tuples), strings (date and time
 * formats become date and time types), numbers, booleans, nulls, enums, unions of types and combined schemas are read;
 * {@code $ref}s are followed within the schema and into the files they name (relative to the schema's URI), and a
 * reference back to a type still being read makes a cyclic type.
 */
public class JsonTypeLoader {

  /**
   * One shared mapper parses both the root text and every referenced file.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  private static final String DEFINITIONS_PREFIX = "#/";

  private final String schemaContent;
  private final URI schemaUri;

  /**
   * Parsed schema trees keyed by documentKey of their URI; the root is put in by load, and other
   * files are fetched the first time a reference names them.
   */
  private final Map<String, JsonNode> documents = new HashMap<>();
  /**
   * Builders keyed as document#pointer; an entry is added before its schema is filled, which is
   * what lets a reference cycle end at an existing builder.
   */
  private final Map<String, TypeBuilder<? extends MetadataType>> references = new HashMap<>();

  public JsonTypeLoader(String schemaContent, URI schemaUri) {
    this.schemaContent = schemaContent;
    this.schemaUri = schemaUri;
  }

  /**
   * The type of the schema ({@code ""}) or of the part a JSON pointer names ({@code "#/definitions/x"}); empty when
   * the pointer names nothing.
   *
   * @throws IllegalArgumentException when the text is no JSON schema
   */
  public Optional<MetadataType> load(String typeIdentifier) {
    JsonNode root;
    try {
      // The result of this call is not used; a failure here or in readTree is rethrown below as
      // IllegalArgumentException naming the schema URI.
      SchemaHelper.loadSchemaFromString(schemaContent, schemaUri);
      root = SchemaHelper.sanitizeSchemaNode(OBJECT_MAPPER.readTree(schemaContent));
    } catch (IOException | RuntimeException e) {
      throw new IllegalArgumentException("Invalid JSON schema " + schemaUri + ": " + e.getMessage(), e);
    }
    String document = documentKey(schemaUri);
    documents.put(document, root);
    // A null identifier means the whole schema, and a leading # is removed, so "#/definitions/x"
    // becomes the JSON pointer "/definitions/x"; an identifier without # is used as a pointer as
    // it is.
    String pointer = typeIdentifier == null ? "" : typeIdentifier.startsWith("#") ? typeIdentifier.substring(1) : typeIdentifier;
    // An empty pointer selects the root node itself.
    JsonNode node = root.at(pointer);
    if (node.isMissingNode()) {
      return Optional.empty();
    }
    // Going through referenced registers the requested location, so a $ref inside it that points
    // back to it gets the same builder.
    return Optional.of(referenced(document, pointer, node).build());
  }

  /**
   * Builds the type of a nested schema; unlike referenced it registers nothing, so an inline
   * subschema gets a new builder each time it is read.
   */
  private TypeBuilder<? extends MetadataType> typeOf(JsonNode schema, String document) {
    if (schema.isObject() && isReferenceSchema(schema)) {
      return reference(schema.get(KeywordType.REF.getValue()).asText(), document);
    }
    JsonNode allOf = schema.get(KeywordType.ALL_OF.getValue());
    if (allOf != null && allOf.isArray() && allOf.size() == 1) {
      // A single member is that member's type.
      return typeOf(allOf.get(0), document);
    }
    BaseTypeBuilder builder = BaseTypeBuilder.create(MetadataFormat.JSON);
    fill(builder, schema, document);
    return builder;
  }

  /** One builder per schema location, made before its parts are read, so references back to it close a cycle. */
  private TypeBuilder<? extends MetadataType> referenced(String document, String pointer, JsonNode schema) {
    // For example document file:/s.json and pointer /definitions/a give the key
    // file:/s.json#/definitions/a.
    String key = document + "#" + pointer;
    TypeBuilder<? extends MetadataType> known = references.get(key);
    if (known != null) {
      return known;
    }
    // A location that is itself a $ref is stored under its target's builder, so both keys share
    // one type.
    if (schema.isObject() && isReferenceSchema(schema)) {
      TypeBuilder<? extends MetadataType> target = reference(schema.get(KeywordType.REF.getValue()).asText(), document);
      references.put(key, target);
      return target;
    }
    BaseTypeBuilder builder = BaseTypeBuilder.create(MetadataFormat.JSON);
    references.put(key, builder);
    // fill returns the concrete kind builder, which is needed to set an id on an object; for
    // pointer /definitions/Address the id is Address.
    AbstractBuilder<?, ?> kind = fill(builder, schema, document);
    // A referenced definition without an id is named after its last pointer segment.
    if (kind instanceof ObjectTypeBuilder && !pointer.isEmpty() && !schema.has("$id") && !schema.has("id")) {
      ((ObjectTypeBuilder) kind).id(pointer.substring(pointer.lastIndexOf('/') + 1));
    }
    return builder;
  }

  private TypeBuilder<? extends MetadataType> reference(String ref, String document) {
    // A fragment-only ref is appended to the current document key; anything else is resolved
    // against that document's URI. For example ref other.json#/definitions/b from file:/dir/s.json
    // gives file:/dir/other.json#/definitions/b, split at the # into document file:/dir/other.json
    // and pointer /definitions/b.
    String target = ref.startsWith("#") ? document + ref : resolve(URI.create(document), ref).toString();
    int hash = target.indexOf('#');
    String targetDocument = hash < 0 ? target : target.substring(0, hash);
    String pointer = hash < 0 ? "" : target.substring(hash + 1);
    // The target document is fetched and cached on first use; a pointer that names nothing in it
    // is an error here, not an empty result as in load.
    JsonNode node = document(targetDocument).at(pointer);
    if (node.isMissingNode()) {
      throw new IllegalArgumentException("Unresolved reference " + ref + " in " + document);
    }
    return referenced(targetDocument, pointer, node);
  }

  private JsonNode document(String document) {
    // computeIfAbsent reads each external document at most once per loader; a failed read stores
    // no entry, so a later reference tries again.
    return documents.computeIfAbsent(document, uri -> {
      try (InputStream in = URI.create(uri).toURL().openStream()) {
        return SchemaHelper.sanitizeSchemaNode(OBJECT_MAPPER.readTree(in));
      } catch (IOException e) {
        throw new IllegalArgumentException("Cannot read the referenced schema " + uri + ": " + e.getMessage(), e);
      }
    });
  }

  /** Resolves a reference against a base; a base inside a jar resolves against its entry path. */
  private static URI resolve(URI base, String ref) {
    // URI.resolve returns the reference unchanged for an opaque base, so the part after !/ is
    // resolved as a path and joined back. For example base jar:file:/lib.jar!/schemas/a.json and
    // ref b.json: the text up to the ! stays, /schemas/a.json resolves to /schemas/b.json, giving
    // jar:file:/lib.jar!/schemas/b.json.
    if (base.isOpaque() && "jar".equals(base.getScheme())) {
      String text = base.toString();
      int entry = text.indexOf("!/");
      return URI.create(text.substring(0, entry + 1) + URI.create(text.substring(entry + 1)).resolve(ref));
    }
    return base.resolve(ref);
  }

  private static String documentKey(URI uri) {
    if (uri == null) {
      return "";
    }
    String text = uri.toString();
    // Dropping the fragment makes every pointer within one file share one document entry.
    int hash = text.indexOf('#');
    return hash < 0 ? text : text.substring(0, hash);
  }

  private AbstractBuilder<?, ?> fill(BaseTypeBuilder builder, JsonNode schema, String document) {
    AbstractBuilder<?, ?> kind = kind(builder, schema, document);
    // Metadata and enum values are read only from object schemas; a boolean schema has neither.
    if (schema.isObject()) {
      applyCommonMetadata(schema, kind);
      if (isEnumSchema(schema) && schema.get(KeywordType.ENUM.getValue()).isArray()) {
        List<Object> values = new ArrayList<>();
        // Each enum value keeps a Java form: text as String, a number as its Number, a boolean as
        // Boolean, and anything else (null, array, object) as its JSON text.
        schema.get(KeywordType.ENUM.getValue()).forEach(value -> values.add(value.isTextual() ? value.asText()
            : value.isNumber() ? value.numberValue() : value.isBoolean() ? (Object) value.asBoolean() : value.toString()));
        kind.with(new EnumAnnotation<>(values.toArray()));
      }
    }
    return kind;
  }

  private AbstractBuilder<?, ?> kind(BaseTypeBuilder builder, JsonNode schema, String document) {
    if (schema.isBoolean()) {
      // As JSON Schema boolean schemas: true accepts any value and false none.
      return schema.asBoolean() ? builder.anyType() : builder.nothingType();
    }
    // A node that is neither boolean nor object, or an empty schema, is taken as any.
    if (!schema.isObject() || isEmptySchema(schema)) {
      return builder.anyType();
    }
    JsonNode type = schema.get(KeywordType.TYPE.getValue());
    // A type list such as ["string","null"] becomes a union; each member is a copy of the schema
    // with type set to one entry, so keywords like format still apply to each member, and the
    // original node is left unchanged. A one-entry list falls through to the checks below.
    if (type != null && type.isArray() && type.size() > 1) {
      UnionTypeBuilder union = builder.unionType();
      for (JsonNode member : type) {
        union.of(typeOf(((ObjectNode) schema.deepCopy()).set(KeywordType.TYPE.getValue(), member), document));
      }
      return union;
    }
    // The order of these checks decides the kind when keywords overlap: a combined schema wins
    // over object or array keywords, and enumKind is reached only when no type check above
    // matched.
    if (isCombinedSchema(schema)) {
      return combined(builder, schema, document);
    }
    if (isObjectSchema(schema)) {
      return object(builder.objectType(), schema, document);
    }
    if (isArraySchema(schema)) {
      return array(builder, schema, document);
    }
    if (isStringSchema(schema)) {
      // Only the date-time, date and time formats change the kind; any other format, or none,
      // gives a plain string.
      String format = schema.has("format") ? schema.get("format").asText() : "";
      switch (format) {
        case "date-time":
          return builder.dateTimeType();
        case "date":
          return builder.dateType();
        case "time":
          return builder.timeType();
        default:
          return builder.stringType();
      }
    }
    if (isNumberSchema(schema)) {
      return builder.numberType();
    }
    if (isBooleanSchema(schema)) {
      return builder.booleanType();
    }
    if (isNullSchema(schema)) {
      return builder.nullType();
    }
    if (isEnumSchema(schema)) {
      return enumKind(builder, schema.get(KeywordType.ENUM.getValue()));
    }
    return builder.anyType();
  }

  /** An enum with no type takes the kind its values share (any when they differ). */
  private static AbstractBuilder<?, ?> enumKind(BaseTypeBuilder builder, JsonNode values) {
    Set<String> kinds = new HashSet<>();
    // For example ["a","b"] gives {string} and a string type, while ["a",1] gives {string, number}
    // and any; an empty enum gives an empty set and also any.
    values.forEach(value -> kinds.add(value.isTextual() ? "string" : value.isNumber() ? "number"
        : value.isBoolean() ? "boolean" : value.getNodeType().toString()));
    if (kinds.size() != 1) {
      return builder.anyType();
    }
    switch (kinds.iterator().next()) {
      case "string":
        return builder.stringType();
      case "number":
        return builder.numberType();
      case "boolean":
        return builder.booleanType();
      default:
        return builder.anyType();
    }
  }

  /** allOf makes an intersection of its members, anyOf and oneOf a union. */
  private AbstractBuilder<?, ?> combined(BaseTypeBuilder builder, JsonNode schema, String document) {
    JsonNode allOf = schema.get(KeywordType.ALL_OF.getValue());
    // When allOf is present, anyOf and oneOf in the same schema are not read.
    if (allOf != null && allOf.isArray()) {
      IntersectionTypeBuilder intersection = builder.intersectionType();
      allOf.forEach(member -> intersection.of(typeOf(member, document)));
      return intersection;
    }
    // anyOf is used when present, otherwise oneOf; both map to the same kind of union.
    JsonNode members = schema.has(KeywordType.ANY_OF.getValue()) ? schema.get(KeywordType.ANY_OF.getValue())
        : schema.get(KeywordType.ONE_OF.getValue());
    UnionTypeBuilder union = builder.unionType();
    members.forEach(member -> union.of(typeOf(member, document)));
    return union;
  }

  private ObjectTypeBuilder object(ObjectTypeBuilder object, JsonNode schema, String document) {
    // Names in required mark the matching properties as required; names with no property entry
    // have no effect.
    Set<String> required = new HashSet<>();
    JsonNode requiredNode = schema.get("required");
    if (requiredNode != null && requiredNode.isArray()) {
      requiredNode.forEach(name -> required.add(name.asText()));
    }
    JsonNode properties = schema.get(KeywordType.PROPERTIES.getValue());
    if (properties != null && properties.isObject()) {
      Iterator<Map.Entry<String, JsonNode>> fields = properties.fields();
      while (fields.hasNext()) {
        Map.Entry<String, JsonNode> property = fields.next();
        // Fields are added in the order Jackson keeps for the properties object, which is the
        // order in the schema text.
        ObjectFieldTypeBuilder field = object.addField().key(property.getKey()).required(required.contains(property.getKey()));
        field.value(typeOf(property.getValue(), document));
      }
    }
    JsonNode patterns = schema.get(KeywordType.PATTERN_PROPERTIES.getValue());
    if (patterns != null && patterns.isObject()) {
      Iterator<Map.Entry<String, JsonNode>> fields = patterns.fields();
      while (fields.hasNext()) {
        Map.Entry<String, JsonNode> property = fields.next();
        // Each pattern property becomes a field keyed by the compiled regex; a pattern that does
        // not compile throws PatternSyntaxException from here.
        object.addField().key(Pattern.compile(property.getKey())).value(typeOf(property.getValue(), document));
      }
    }
    // Without additionalProperties an object takes any more fields; false closes it, a schema restricts them.
    JsonNode additional = schema.get("additionalProperties");
    if (additional == null || (additional.isBoolean() && additional.asBoolean())) {
      object.open();
    } else if (additional.isObject()) {
      object.openWith(typeOf(additional, document));
    }
    return object;
  }

  private AbstractBuilder<?, ?> array(BaseTypeBuilder builder, JsonNode schema, String document) {
    JsonNode items = schema.get(KeywordType.ITEMS.getValue());
    AbstractBuilder<?, ?> kind;
    // An items array is the tuple form, one type per position; a single items schema types every
    // element, and no items gives an array of any.
    if (items != null && items.isArray()) {
      TupleTypeBuilder tuple = builder.tupleType();
      items.forEach(item -> tuple.of(typeOf(item, document)));
      kind = tuple;
    } else {
      ArrayTypeBuilder array = builder.arrayType();
      array.of(items == null ? BaseTypeBuilder.create(MetadataFormat.JSON).anyType() : typeOf(items, document));
      kind = array;
    }
    JsonNode unique = schema.get(KeywordType.UNIQUE_ITEMS.getValue());
    // Only a uniqueItems value that Jackson reads as true adds the annotation; false or no keyword
    // leaves the array without it.
    if (unique != null && unique.asBoolean()) {
      kind.with(new UniquesItemsAnnotation());
    }
    return kind;
  }
}
