// Stand-in for the host's JSON schema type loader: reads a JSON schema (through Jackson) into metadata types.
// load("") reads the root schema; load("#/definitions/Name") (or "#/$defs/Name") reads one definition. Handled:
// type (object, array, string, number, integer, boolean, null, or a list of them as a union), properties, required,
// additionalProperties, items (one schema or a list as a tuple), enum, anyOf/oneOf (union), allOf (intersection),
// local "$ref"s ("#", "#/...", cycles allowed), title (label), description, $id/id (type id).
package org.mule.metadata.json.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.annotation.DescriptionAnnotation;
import org.mule.metadata.api.annotation.EnumAnnotation;
import org.mule.metadata.api.annotation.LabelAnnotation;
import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.annotation.TypeIdAnnotation;
import org.mule.metadata.api.builder.AbstractBuilder;
import org.mule.metadata.api.builder.ArrayTypeBuilder;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.IntersectionTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.builder.TupleTypeBuilder;
import org.mule.metadata.api.builder.TypeBuilder;
import org.mule.metadata.api.builder.UnionTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonTypeLoader {

  private static final ObjectMapper JSON = new ObjectMapper();

  private final JsonNode schema;
  private final URI location;
  private final Map<JsonNode, TypeBuilder<? extends MetadataType>> inProgress = new java.util.IdentityHashMap<>();

  public JsonTypeLoader(String schemaContent, URI location) {
    try {
      this.schema = JSON.readTree(schemaContent);
    } catch (java.io.IOException e) {
      throw new IllegalArgumentException("Not a JSON schema" + (location == null ? "" : " at " + location) + ": " + e.getMessage(), e);
    }
    this.location = location;
  }

  public JsonTypeLoader(String schemaContent) {
    this(schemaContent, null);
  }

  public URI getLocation() {
    return location;
  }

  public Optional<MetadataType> load(String typeIdentifier) {
    JsonNode node = typeIdentifier == null || typeIdentifier.isEmpty() ? schema : pointer(typeIdentifier);
    return node == null || node.isMissingNode() ? Optional.empty() : Optional.of(builder(node).build());
  }

  private JsonNode pointer(String reference) {
    String path = reference.startsWith("#") ? reference.substring(1) : reference;
    return path.isEmpty() ? schema : schema.at(path.startsWith("/") ? path : "/" + path);
  }

  private TypeBuilder<? extends MetadataType> builder(JsonNode node) {
    if (node.has("$ref")) {
      String ref = node.get("$ref").asText();
      if (!ref.startsWith("#")) {
        throw new IllegalArgumentException("Only local references are read: " + ref);
      }
      JsonNode target = pointer(ref);
      if (target.isMissingNode()) {
        throw new IllegalArgumentException("Unresolved reference " + ref);
      }
      return builder(target);
    }
    TypeBuilder<? extends MetadataType> known = inProgress.get(node);
    if (known != null) {
      return known;
    }
    BaseTypeBuilder base = BaseTypeBuilder.create(MetadataFormat.JSON);
    inProgress.put(node, base);
    try {
      fill(node, base);
      return base;
    } finally {
      inProgress.remove(node);
    }
  }

  private void fill(JsonNode node, BaseTypeBuilder base) {
    AbstractBuilder<?, ?> builder;
    if (node.has("anyOf") || node.has("oneOf")) {
      UnionTypeBuilder union = base.unionType();
      node.get(node.has("anyOf") ? "anyOf" : "oneOf").forEach(member -> union.of(builder(member)));
      builder = union;
    } else if (node.has("allOf")) {
      IntersectionTypeBuilder intersection = base.intersectionType();
      node.get("allOf").forEach(member -> intersection.of(builder(member)));
      builder = intersection;
    } else if (node.has("type") && node.get("type").isArray()) {
      UnionTypeBuilder union = base.unionType();
      node.get("type").forEach(t -> {
        BaseTypeBuilder member = BaseTypeBuilder.create(MetadataFormat.JSON);
        simple(t.asText(), node, member);
        union.of(member);
      });
      builder = union;
    } else {
      String type = node.has("type") ? node.get("type").asText()
          : node.has("properties") ? "object" : node.has("items") ? "array" : "any";
      builder = simple(type, node, base);
    }
    annotations(node).forEach(builder::with);
  }

  private AbstractBuilder<?, ?> simple(String type, JsonNode node, BaseTypeBuilder base) {
    switch (type) {
      case "object":
        ObjectTypeBuilder object = base.objectType();
        List<String> required = new ArrayList<>();
        if (node.has("required")) {
          node.get("required").forEach(r -> required.add(r.asText()));
        }
        if (node.has("properties")) {
          Iterator<Map.Entry<String, JsonNode>> properties = node.get("properties").fields();
          while (properties.hasNext()) {
            Map.Entry<String, JsonNode> property = properties.next();
            object.addField().key(property.getKey()).required(required.contains(property.getKey()))
                .value(builder(property.getValue()));
          }
        }
        JsonNode additional = node.get("additionalProperties");
        if (additional == null || (additional.isBoolean() && additional.asBoolean())) {
          object.open();
        } else if (additional.isObject()) {
          object.openWith(builder(additional));
        }
        return object;
      case "array":
        JsonNode items = node.get("items");
        if (items != null && items.isArray()) {
          TupleTypeBuilder tuple = base.tupleType();
          items.forEach(item -> tuple.of(builder(item)));
          return tuple;
        }
        ArrayTypeBuilder array = base.arrayType();
        array.of(items == null ? BaseTypeBuilder.create(MetadataFormat.JSON).anyType() : builder(items));
        return array;
      case "string":
        return base.stringType();
      case "number":
      case "integer":
        return base.numberType();
      case "boolean":
        return base.booleanType();
      case "null":
        return base.nullType();
      default:
        return base.anyType();
    }
  }

  private static List<TypeAnnotation> annotations(JsonNode node) {
    List<TypeAnnotation> annotations = new ArrayList<>();
    if (node.has("title")) {
      annotations.add(new LabelAnnotation(node.get("title").asText()));
    }
    if (node.has("description")) {
      annotations.add(new DescriptionAnnotation(node.get("description").asText()));
    }
    JsonNode id = node.has("$id") ? node.get("$id") : node.get("id");
    if (id != null && id.isTextual()) {
      annotations.add(new TypeIdAnnotation(id.asText()));
    }
    if (node.has("enum")) {
      List<String> values = new ArrayList<>();
      node.get("enum").forEach(v -> values.add(v.isTextual() ? v.asText() : v.toString()));
      annotations.add(new EnumAnnotation<>(values.toArray(new String[0])));
    }
    return annotations;
  }
}
