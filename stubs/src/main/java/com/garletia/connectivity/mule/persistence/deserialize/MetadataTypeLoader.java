// Stand-in for the interpreter's type reader: reads one serialized type element into a type builder.
// The element format is the one the connector model files use:
//   {"type": "object", "fields": [{"name": "id", "type": <element>, "required": true, "label": "..", "description": ".."}],
//    "open": false, "label": "..", "description": "..", "format": "json"}
//   {"type": "array", "items": <element>}    {"type": "union", "of": [<element>, ...]}
//   {"type": "string" | "number" | "boolean" | "void" | "any" | "binary" | "dateTime"}
// Wherever an element is expected, a plain string stands for {"type": <string>}, and a type that is a
// reference (for example "@ref:Pet") is handed to the ObjectTypeReferenceHandler; an unresolved reference
// is an error. buildType is called with a fresh base builder for each element before the element is filled
// in, so subclasses can record the builder of an element still being read.
package com.garletia.connectivity.mule.persistence.deserialize;

import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.builder.AbstractBuilder;
import org.mule.metadata.api.builder.ArrayTypeBuilder;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectFieldTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.builder.TypeBuilder;
import org.mule.metadata.api.builder.UnionTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

public class MetadataTypeLoader {

  private static final String REFERENCE_PREFIX = "@";

  private final ObjectTypeReferenceHandler referenceHandler;
  private Deque<Object> elements;
  private Deque<TypeBuilder<? extends MetadataType>> builders;

  public MetadataTypeLoader(ObjectTypeReferenceHandler referenceHandler) {
    this.referenceHandler = referenceHandler;
  }

  public Optional<MetadataType> load(Map<?, ?> element) {
    return load(element, new java.util.ArrayDeque<>(), new java.util.ArrayDeque<>()).map(TypeBuilder::build);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  protected Optional<TypeBuilder<? extends MetadataType>> load(Map<?, ?> element, Deque elements, Deque builders) {
    if (element == null) {
      return Optional.empty();
    }
    this.elements = elements;
    this.builders = builders;
    return Optional.of(loadElement(element));
  }

  protected TypeBuilder<? extends MetadataType> loadElement(Object element) {
    String type = typeOf(element);
    if (type.startsWith(REFERENCE_PREFIX)) {
      return referenceHandler.readReference(type)
          .orElseThrow(() -> new IllegalArgumentException("Unresolved type reference '" + type + "'"));
    }
    Iterator<TypeBuilder<? extends MetadataType>> inProgress = builders.iterator();
    for (Object seen : elements) {
      TypeBuilder<? extends MetadataType> builder = inProgress.next();
      if (seen == element) {
        return builder;
      }
    }
    BaseTypeBuilder base = BaseTypeBuilder.create(formatOf(element));
    elements.push(element);
    builders.push(base);
    try {
      return buildType(element, base);
    } finally {
      elements.pop();
      builders.pop();
    }
  }

  public TypeBuilder<?> buildType(Object element, BaseTypeBuilder baseBuilder) {
    Map<?, ?> map = element instanceof Map ? (Map<?, ?>) element : null;
    String type = typeOf(element);
    AbstractBuilder<?, ?> builder;
    switch (type) {
      case "object":
        ObjectTypeBuilder object = baseBuilder.objectType();
        if (map != null && Boolean.TRUE.equals(map.get("open"))) {
          object.open();
        }
        for (Object field : list(map, "fields")) {
          Map<?, ?> fieldMap = (Map<?, ?>) field;
          ObjectFieldTypeBuilder fieldBuilder = object.addField().key(text(fieldMap, "name", true))
              .required(Boolean.TRUE.equals(fieldMap.get("required")))
              .repeated(Boolean.TRUE.equals(fieldMap.get("repeated")));
          annotate(fieldBuilder, fieldMap);
          fieldBuilder.value(loadElement(required(fieldMap, "type")));
        }
        builder = object;
        break;
      case "array":
        ArrayTypeBuilder array = baseBuilder.arrayType();
        array.of(loadElement(required(map, "items")));
        builder = array;
        break;
      case "union":
        UnionTypeBuilder union = baseBuilder.unionType();
        for (Object member : list(map, "of")) {
          union.of(loadElement(member));
        }
        builder = union;
        break;
      case "string":
        builder = baseBuilder.stringType();
        break;
      case "number":
        builder = baseBuilder.numberType();
        break;
      case "boolean":
        builder = baseBuilder.booleanType();
        break;
      case "void":
        builder = baseBuilder.voidType();
        break;
      case "any":
        builder = baseBuilder.anyType();
        break;
      case "binary":
        builder = baseBuilder.binaryType();
        break;
      case "dateTime":
        builder = baseBuilder.dateTimeType();
        break;
      default:
        throw new IllegalArgumentException("Unknown type '" + type + "' in " + element);
    }
    annotate(builder, map);
    return builder;
  }

  private static void annotate(AbstractBuilder<?, ?> builder, Map<?, ?> map) {
    if (map == null) {
      return;
    }
    String label = text(map, "label", false);
    if (label != null) {
      builder.label(label);
    }
    String description = text(map, "description", false);
    if (description != null) {
      builder.description(description);
    }
  }

  private static String typeOf(Object element) {
    if (element instanceof String) {
      return (String) element;
    }
    if (element instanceof Map) {
      return text((Map<?, ?>) element, "type", true);
    }
    throw new IllegalArgumentException("A type element must be a map or a string, not " + element);
  }

  private static MetadataFormat formatOf(Object element) {
    String format = element instanceof Map ? text((Map<?, ?>) element, "format", false) : null;
    if (format == null || format.equals("json")) {
      return MetadataFormat.JSON;
    }
    return format.equals("java") ? MetadataFormat.JAVA : new MetadataFormat(format, format, "application/" + format);
  }

  private static Object required(Map<?, ?> map, String key) {
    Object value = map == null ? null : map.get(key);
    if (value == null) {
      throw new IllegalArgumentException("Missing '" + key + "' in type element " + map);
    }
    return value;
  }

  private static String text(Map<?, ?> map, String key, boolean required) {
    Object value = required ? required(map, key) : map.get(key);
    return value == null ? null : value.toString();
  }

  private static List<?> list(Map<?, ?> map, String key) {
    Object value = map == null ? null : map.get(key);
    return value == null ? java.util.Collections.emptyList() : (List<?>) value;
  }
}
