/*
 * Checks that applyCommonMetadata copies a schema node's identifier, title and description onto
 * metadata type builders, as type-id, label and description annotations.
 */
package org.mule.metadata.json.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.mule.metadata.api.annotation.DescriptionAnnotation;
import org.mule.metadata.api.annotation.LabelAnnotation;
import org.mule.metadata.api.annotation.TypeIdAnnotation;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.builder.StringTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

class SchemaMetadataUtilsTest {

  @Test
  void titleDescriptionAndIdAreCopiedOntoTheBuilders() throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    String schema = "{\"$id\": \"urn:new\", \"id\": \"urn:old\", \"title\": \"Person\", \"description\": \"A person\"}";

    ObjectTypeBuilder object = new ObjectTypeBuilder(MetadataFormat.JSON);
    SchemaMetadataUtils.applyCommonMetadata(mapper.readTree(schema), object);
    MetadataType type = object.build();
    // The schema has both "$id" and the older "id", and the type id comes from "$id".
    assertEquals("urn:new", type.getAnnotation(TypeIdAnnotation.class).get().getValue());
    assertEquals("Person", type.getAnnotation(LabelAnnotation.class).get().getValue());
    assertEquals("A person", type.getAnnotation(DescriptionAnnotation.class).get().getValue());

    StringTypeBuilder string = new StringTypeBuilder(MetadataFormat.JSON);
    // Removing "$id" from the text makes the type id fall back to "id". Here the target is a
    // string builder rather than an object builder.
    SchemaMetadataUtils.applyCommonMetadata(mapper.readTree(schema.replace("\"$id\": \"urn:new\", ", "")), string);
    MetadataType stringType = string.build();
    assertEquals("urn:old", stringType.getAnnotation(TypeIdAnnotation.class).get().getValue());
    // The title is still in the schema, yet the string builder gets no label annotation.
    assertFalse(stringType.getAnnotation(LabelAnnotation.class).isPresent());
  }
}
