/*
 * Copies the description, title and id keywords of a JSON schema node onto a metadata type
 * builder. Each value is read as text and applied only when it is non-empty, through a cast picked
 * by the builder's concrete class. A builder of any other class is left unchanged without error,
 * and applyCommonMetadata runs the three steps in a fixed order: description, title, id.
 */
package org.mule.metadata.json.api.utils;

import static org.mule.metadata.json.api.utils.SchemaTypeUtils.DESCRIPTION;
import static org.mule.metadata.json.api.utils.SchemaTypeUtils.TITLE;

import com.fasterxml.jackson.databind.JsonNode;

import org.mule.metadata.api.builder.ArrayTypeBuilder;
import org.mule.metadata.api.builder.ObjectFieldTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.builder.StringTypeBuilder;
import org.mule.metadata.api.builder.TupleTypeBuilder;
import org.mule.metadata.api.builder.TypeBuilder;
import org.mule.metadata.internal.utils.StringUtils;

public class SchemaMetadataUtils {

  public static void applyCommonMetadata(JsonNode jsonNode, TypeBuilder<?> builder) {
    applyDescription(jsonNode, builder);
    applyTitle(jsonNode, builder);
    applyId(jsonNode, builder);
  }

  public static void applyId(JsonNode jsonNode, TypeBuilder<?> builder) {
    String id = null;
    // "$id" is checked first, so when both keys exist "id" is ignored, and an empty "$id" leaves
    // no id applied even if "id" holds a value.
    if (jsonNode.has("$id")) {
      id = jsonNode.get("$id").asText();
    } else if (jsonNode.has("id")) {
      id = jsonNode.get("id").asText();
    }

    if (StringUtils.isNotEmpty(id)) {
      // Only array, object and string builders take an id; tuple and object field builders get
      // none here, unlike with title and description.
      if (builder instanceof ArrayTypeBuilder) {
        ((ArrayTypeBuilder) builder).id(id);
      } else if (builder instanceof ObjectTypeBuilder) {
        ((ObjectTypeBuilder) builder).id(id);
      } else if (builder instanceof StringTypeBuilder) {
        ((StringTypeBuilder) builder).id(id);
      }
    }
  }

  public static void applyTitle(JsonNode jsonNode, TypeBuilder<?> builder) {
    if (!jsonNode.has(TITLE)) {
      return;
    }

    // asText gives the text of any scalar, so a numeric title 5 becomes "5", while an object or
    // array value gives an empty string and is skipped.
    String title = jsonNode.get(TITLE).asText();
    if (StringUtils.isNotEmpty(title)) {
      if (builder instanceof ArrayTypeBuilder) {
        ((ArrayTypeBuilder) builder).label(title);
      } else if (builder instanceof TupleTypeBuilder) {
        ((TupleTypeBuilder) builder).label(title);
      } else if (builder instanceof ObjectTypeBuilder) {
        ((ObjectTypeBuilder) builder).label(title);
      } else if (builder instanceof ObjectFieldTypeBuilder) {
        ((ObjectFieldTypeBuilder) builder).label(title);
      }
    }
  }

  public static void applyDescription(JsonNode jsonNode, TypeBuilder<?> builder) {
    if (!jsonNode.has(DESCRIPTION)) {
      return;
    }

    String description = jsonNode.get(DESCRIPTION).asText();

    if (StringUtils.isNotEmpty(description)) {
      // The same four builder kinds as for the title; a string builder gets no description.
      if (builder instanceof ArrayTypeBuilder) {
        ((ArrayTypeBuilder) builder).description(description);
      } else if (builder instanceof TupleTypeBuilder) {
        ((TupleTypeBuilder) builder).description(description);
      } else if (builder instanceof ObjectTypeBuilder) {
        ((ObjectTypeBuilder) builder).description(description);
      } else if (builder instanceof ObjectFieldTypeBuilder) {
        ((ObjectFieldTypeBuilder) builder).description(description);
      }
    }
  }

}
