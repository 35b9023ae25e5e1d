/*
 * Tests SchemaHelper's loading of JSON schemas from files and strings into a SchemaWrapper, which
 * is backed either by networknt or by everit. It also covers listing the local files a schema
 * pulls in through relative $ref entries, and sanitizing $schema dialects that are not recognised.
 * Tests write their schemas into a JUnit temporary directory, so relative references resolve
 * against real files. One test switches the wrapper to everit through disableNetworknt, and
 * reset() switches it back after every test, so later tests are not affected.
 */
package org.mule.metadata.json.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.networknt.schema.InputFormat;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaHelperTest {

  @TempDir
  Path dir;

  /**
   * disableNetworknt is not undone by the test that calls it, so resetting after each test keeps
   * the backend choice from leaking into later tests.
   */
  @AfterEach
  void reset() {
    SchemaWrapper.resetNetworknt();
  }

  /**
   * Writes a.json with a $ref that points to a JSON-pointer fragment inside sub/b.json. The
   * reference resolves only if it is taken relative to a.json's own location.
   */
  private File schemaWithFileRef() throws Exception {
    Files.createDirectories(dir.resolve("sub"));
    Files.writeString(dir.resolve("sub/b.json"),
                      "{\"definitions\": {\"x\": {\"type\": \"object\", \"properties\": {\"n\": {\"type\": \"integer\"}}}}}");
    Path a = dir.resolve("a.json");
    Files.writeString(a, "{\"type\": \"object\", \"properties\": {\"item\": {\"$ref\": \"sub/b.json#/definitions/x\"}}}");
    return a.toFile();
  }

  @Test
  void schemaWithFileRefLoadsValidatesAndListsItsDependency() throws Exception {
    File a = schemaWithFileRef();
    SchemaWrapper schema = SchemaHelper.loadSchemaFromFile(a);
    assertTrue(schema.isNetworknt());
    // A numeric n passes and the string "one" fails, which shows that the integer rule from the
    // referenced definition was really loaded.
    assertTrue(schema.asNetworknt().validate("{\"item\": {\"n\": 1}}", InputFormat.JSON).isEmpty());
    assertFalse(schema.asNetworknt().validate("{\"item\": {\"n\": \"one\"}}", InputFormat.JSON).isEmpty());

    // The two dependency listers report the same reference differently: the JsonNode variant gives
    // the path as written, without its fragment, while the JsonObject variant resolves it against
    // the schema's directory to an absolute file URI.
    assertEquals(Arrays.asList(URI.create("sub/b.json"), dir.resolve("sub/b.json").toUri()),
                 Arrays.asList(SchemaHelper.getDependenciesUsingJsonNode(a).get(0),
                               SchemaHelper.getDependenciesUsingJsonObject(a).get(0)));
  }

  @Test
  void urlReferenceIsNoLocalDependency() throws Exception {
    Files.createDirectories(dir.resolve("parts"));
    Files.writeString(dir.resolve("parts/line.json"), "{\"type\": \"string\"}");
    Path order = dir.resolve("order.json");
    // An absolute http URL and a scheme-relative //host reference both count as remote. Neither is
    // listed, even though a matching parts/line.json exists locally.
    Files.writeString(order, "{\"properties\": {\"line\": {\"$ref\": \"http://example.invalid/parts/line.json\"},"
                             + " \"part\": {\"$ref\": \"//example.invalid/parts/line.json\"}}}");
    assertTrue(SchemaHelper.getDependenciesUsingJsonNode(order.toFile()).isEmpty());
  }

  @Test
  void everitFallsBackToDraft7OnAnUnknownSchemaVersion() throws Exception {
    // With networknt off, loading falls back to everit, and an unknown $schema must not stop the
    // load. The validate call throws on failure, so reaching the end of the test is the assertion.
    SchemaWrapper.disableNetworknt();
    SchemaWrapper schema =
        SchemaHelper.loadSchemaFromString("{\"$schema\": \"http://example.com/custom\", \"type\": \"string\"}");
    assertFalse(schema.isNetworknt());
    schema.asEverit().validate("text");
  }

  @Test
  void unknownSchemaDialectIsRemovedAndKnownOnesKept() throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    JsonNode unknown = mapper.readTree("{\"$schema\": \"http://example.com/custom\", \"type\": \"string\"}");
    // The sanitized node no longer has $schema, but the input still does, so sanitizing works on a
    // copy. A known draft-07 node comes back as the very same instance.
    JsonNode sanitized = SchemaHelper.sanitizeSchemaNode(unknown);
    assertFalse(sanitized.has("$schema"));
    assertTrue(unknown.has("$schema"));
    JsonNode draft7 = mapper.readTree("{\"$schema\": \"http://json-schema.org/draft-07/schema#\"}");
    assertSame(draft7, SchemaHelper.sanitizeSchemaNode(draft7));
    // networknt would reject the unknown dialect without the sanitising
    assertTrue(SchemaHelper.loadSchemaFromString(unknown.toString()).asNetworknt()
        .validate("\"text\"", InputFormat.JSON).isEmpty());
  }
}
