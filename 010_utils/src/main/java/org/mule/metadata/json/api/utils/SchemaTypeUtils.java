/*
 * Classifies a JSON schema node by kind, either from its "type" keyword, given as one name or an
 * array of names, or from the presence of keywords tied to one kind. Each check looks only at the
 * node's own keys, never into nested schemas. The checks overlap, so one node can match several:
 * {"type":["string","null"]} passes both isStringSchema and isNullSchema, and
 * {"type":"string","properties":{}} passes both isStringSchema and isObjectSchema, so the order in
 * which they are tried decides the outcome.
 */
package org.mule.metadata.json.api.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.networknt.schema.keyword.KeywordType;
import com.networknt.schema.utils.JsonType;

public class SchemaTypeUtils {

  public static final String SCHEMA = "$schema";
  public static final String TITLE = "title";
  public static final String DESCRIPTION = "description";

  /**
   * Checks if the input schema JSON has a type
   * 
   * @param jsonNode The JSON schema
   * @param type     The type to search
   * @return {@code true} if the json schema contains the specified type, {@code false} otherwise
   */
  public static boolean hasType(JsonNode jsonNode, JsonType type) {
    // With no "type" key there is nothing to compare; inferring a kind from other keywords is left
    // to the is... predicates.
    if (!hasType(jsonNode, KeywordType.TYPE)) {
      return false;
    }
    JsonNode typeNode = jsonNode.get(KeywordType.TYPE.getValue());
    if (typeNode.isTextual()) {
      return type.toString().equals(typeNode.asText());
    }
    // In the array form each entry is compared, so {"type":["integer","null"]} matches INTEGER and
    // NULL; a "type" value that is neither text nor array matches nothing.
    if (typeNode.isArray()) {
      for (JsonNode node : typeNode) {
        if (type.toString().equals(node.asText())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Only the presence of the key counts; its value, even null or empty, is not inspected.
   */
  public static boolean hasType(JsonNode jsonNode, KeywordType type) {
    return jsonNode.has(type.toString());
  }

  public static boolean isObjectSchema(JsonNode jsonNode) {
    return hasType(jsonNode, JsonType.OBJECT) || hasType(jsonNode, KeywordType.PROPERTIES)
        || hasType(jsonNode, KeywordType.PATTERN_PROPERTIES);
  }

  public static boolean isArraySchema(JsonNode jsonNode) {
    // Keywords alone make an array schema, e.g. {"minItems":1} with no "type".
    return hasType(jsonNode, JsonType.ARRAY) || hasType(jsonNode, KeywordType.ITEMS)
        || hasType(jsonNode, KeywordType.MIN_ITEMS) || hasType(jsonNode, KeywordType.MAX_ITEMS)
        || hasType(jsonNode, KeywordType.UNIQUE_ITEMS);
  }

  public static boolean isStringSchema(JsonNode jsonNode) {
    if (hasType(jsonNode, JsonType.STRING)) {
      return true;
    }
    // Length or pattern keywords alone make a string schema, e.g. {"maxLength":10} with no "type".
    return hasType(jsonNode, KeywordType.MAX_LENGTH) || hasType(jsonNode, KeywordType.MIN_LENGTH)
        || hasType(jsonNode, KeywordType.PATTERN);
  }

  public static boolean isBooleanSchema(JsonNode jsonNode) {
    return hasType(jsonNode, JsonType.BOOLEAN);
  }

  public static boolean isNumberSchema(JsonNode jsonNode) {
    // An "integer" type also counts as a number; requiresInteger tells the two apart.
    if (hasType(jsonNode, JsonType.NUMBER) || hasType(jsonNode, JsonType.INTEGER)) {
      return true;
    }
    return hasType(jsonNode, KeywordType.MINIMUM) || hasType(jsonNode, KeywordType.MAXIMUM)
        || hasType(jsonNode, KeywordType.MULTIPLE_OF);
  }

  public static boolean isNullSchema(JsonNode jsonNode) {
    return hasType(jsonNode, JsonType.NULL);
  }

  public static boolean isEnumSchema(JsonNode jsonNode) {
    return hasType(jsonNode, KeywordType.ENUM);
  }

  public static boolean isCombinedSchema(JsonNode jsonNode) {
    return hasType(jsonNode, KeywordType.ONE_OF) || hasType(jsonNode, KeywordType.ANY_OF)
        || hasType(jsonNode, KeywordType.ALL_OF);
  }

  public static boolean isReferenceSchema(JsonNode jsonNode) {
    return hasType(jsonNode, KeywordType.REF);
  }

  public static boolean isEmptySchema(JsonNode jsonNode) {
    // Only {} matches: an empty array node, or an object with any key such as "title", does not.
    return jsonNode.isObject() && jsonNode.isEmpty();
  }

  public static boolean requiresInteger(JsonNode jsonNode) {
    return hasType(jsonNode, JsonType.INTEGER);
  }

}
