package org.mule.metadata.json.api.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.networknt.schema.InputFormat;
import com.networknt.schema.Schema;
import com.networknt.schema.SchemaLocation;
import com.networknt.schema.SchemaRegistry;
import com.networknt.schema.SchemaRegistryConfig;
import com.networknt.schema.SpecificationVersion;
import com.networknt.schema.keyword.KeywordType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.everit.json.schema.SchemaException;
import org.everit.json.schema.loader.SchemaLoader;
import org.everit.json.schema.loader.internal.DefaultSchemaClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaHelper {

  private static final Logger LOGGER = LoggerFactory.getLogger(SchemaHelper.class);

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  /**
   * Collects the full closure of JSON Schema file dependencies for the given schema file. The result includes: the schema file
   * itself (if it carries local references), and paths (relative to the base directory of the starting file) of all existing
   * external files referenced via {@code $ref} anywhere in the schema, including transitively.
   *
   * @param schemaFile The schema file
   * @return A list of schema dependencies
   * @throws IOException When the schema path cannot be loaded
   */
  public static List<URI> getDependenciesUsingJsonNode(File schemaFile) throws IOException {
    // Insertion-ordered sets keep the result in discovery order, so a file reached twice is listed
    // once, at its first position.
    Set<URI> dependencies = new LinkedHashSet<>();
    // Holds canonical files, so two paths to the same file (via "..", symlinks) count as one visit
    // and reference cycles end.
    Set<File> visited = new LinkedHashSet<>();
    File baseDir = schemaFile.getAbsoluteFile().getParentFile();
    // The starting file's parent stays the base for every level, so nested references are reported
    // relative to the first file, not to the file that holds them.
    collectDependenciesRecursive(schemaFile, baseDir, dependencies, visited);
    return new ArrayList<>(dependencies);
  }

  /**
   * Collects the schema dependencies using the everit loader, recording every URL fetched by its schema client.
   *
   * @param schemaFile The schema file
   * @return A list of schema dependencies
   * @throws IOException When the schema path cannot be loaded
   */
  public static List<URI> getDependenciesUsingJsonObject(File schemaFile) throws IOException {
    Set<URI> dependencies = new LinkedHashSet<>();
    try (InputStream inputStream = new FileInputStream(schemaFile)) {

      JSONObject rawSchema = new JSONObject(new JSONTokener(inputStream));

      // The client is only installed when a base URI is given, which is always true here because
      // the file's URI is passed.
      generateSchema(rawSchema, schemaFile.toURI(), schemaLoaderBuilder -> {
        schemaLoaderBuilder.schemaClient(new DefaultSchemaClient() {

          @Override
          public InputStream get(String url) {
            // Every URL the loader fetches is recorded before delegating, including ones that
            // later fail to load.
            dependencies.add(URI.create(url));
            return super.get(url);
          }

        });
      });

      // Checked after loading, so the file's own URI lands after its external dependencies in the
      // result.
      if (localReferences(rawSchema)) {
        dependencies.add(schemaFile.toURI());
      }
    }

    return new ArrayList<>(dependencies);
  }

  /**
   * Recursively collects all file dependencies referenced via $ref, starting from the given schema file.
   *
   * @param schemaFile   The current schema file being processed
   * @param baseDir      The base directory for making relative paths
   * @param dependencies The accumulated set of dependencies
   * @param visited      Set of already visited canonical file paths to prevent cycles
   * @throws IOException When a schema file cannot be read
   */
  private static void collectDependenciesRecursive(File schemaFile, File baseDir, Set<URI> dependencies, Set<File> visited)
      throws IOException {
    // Marked before reading, so a file that references itself directly or indirectly is read only
    // once.
    File canonicalFile = schemaFile.getCanonicalFile();
    if (visited.contains(canonicalFile)) {
      return;
    }
    visited.add(canonicalFile);

    try (InputStream inputStream = new FileInputStream(schemaFile)) {
      JsonNode rawSchema = OBJECT_MAPPER.readTree(inputStream);

      // The file lists itself only when it holds a "#/" pointer; a file with only external
      // references does not appear, unless another file references it.
      if (localReferences(rawSchema)) {
        dependencies.add(schemaFile.toURI());
      }

      // Extract all $ref values that point to external files and recurse into them
      Set<URI> externalRefs = new LinkedHashSet<>();
      collectReferences(rawSchema, externalRefs);

      for (URI refUri : externalRefs) {
        // A URL (a reference with a scheme or a host, such as "//host/a.json") is not a local file.
        if (refUri.isAbsolute() || refUri.getAuthority() != null) {
          continue;
        }
        // Each relative reference resolves against the directory of the file containing it, not the
        // base directory. Only the path counts, so "b.json#/x" is looked up as "b.json".
        File referencedFile = new File(schemaFile.getParentFile(), refUri.getPath());
        // References to files that don't exist are skipped silently rather than failing.
        if (referencedFile.exists()) {
          // Example: base "/s/" and file "/s/sub/b.json" give "sub/b.json".
          URI relativeUri = baseDir.toURI().relativize(referencedFile.toURI());
          dependencies.add(relativeUri);
          collectDependenciesRecursive(referencedFile, baseDir, dependencies, visited);
        }
      }
    }
  }

  /**
   * Recursively traverses a JSON Schema node tree and collects all $ref values that point to external files (i.e., URIs that are
   * not fragment-only references like "#/...").
   *
   * @param node         The JSON node to traverse
   * @param dependencies The set to collect referenced URIs into
   */
  private static void collectReferences(JsonNode node, Set<URI> dependencies) {
    if (node.isObject()) {
      if (SchemaTypeUtils.hasType(node, KeywordType.REF)) {
        // A non-textual $ref value yields its asText form (empty for objects), which is then
        // parsed as a URI.
        String ref = node.get(KeywordType.REF.toString()).asText();
        // Fragment-only references such as "#/definitions/a" stay inside the current document and
        // need no file.
        if (!SchemaLocation.Fragment.isFragment(ref)) {
          try {
            dependencies.add(URI.create(ref));
          } catch (IllegalArgumentException e) {
            // ignore unparseable references
          }
        }
      }
      // Recurse into all property values
      node.propertyStream().iterator().forEachRemaining(entry -> collectReferences(entry.getValue(), dependencies));
    } else if (node.isArray()) {
      node.forEach(item -> collectReferences(item, dependencies));
    }
  }

  /**
   * Recursively check if any $ref in the schema contains a local reference (pointer fragment "#/")
   *
   * @param rawSchema The schema
   * @return True is the schema contains local references
   */
  private static boolean localReferences(final JsonNode rawSchema) {
    // Check if current schema contains a local $ref
    if (SchemaTypeUtils.hasType(rawSchema, KeywordType.REF)) {
      String ref = rawSchema.get(KeywordType.REF.toString()).asText();
      if (SchemaLocation.Fragment.isJsonPointerFragment(ref)) {
        return true;
      }
    }
    if (rawSchema.isArray() || rawSchema.isObject()) {
      // Iterating a Jackson object node visits its values, so this descends into every property
      // and array element.
      for (JsonNode value : rawSchema) {
        if (localReferences(value)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Recursively check if any $ref in the schema contains a local reference (pointer fragment "#/")
   *
   * @param rawSchema The schema
   * @return True is the schema contains local references
   */
  private static boolean localReferences(final JSONObject rawSchema) {
    // Check if current schema contains a local $ref
    if (rawSchema.keySet().contains("$ref")) {
      String ref = rawSchema.getString("$ref");
      // Same rule as the JsonNode variant: only "#/" pointers count as local references.
      if (ref.startsWith("#/")) {
        return true;
      }
    }

    // Recursively check all values if they are objects
    for (String key : rawSchema.keySet()) {
      Object object = rawSchema.get(key);
      if (object instanceof JSONArray) {
        for (Object item : (JSONArray) object) {
          if (item instanceof JSONObject) {
            if (localReferences((JSONObject) item)) {
              return true;
            }
          }
        }
      } else if (object instanceof JSONObject) {
        if (localReferences((JSONObject) object)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Sanitize a JSON schema string by removing $schema declarations of unknown dialects, so that the draft-04 default applies.
   * Schemas that declare draft-04/06/07 or 2019-09/2020-12 are left unchanged.
   *
   * @param schemaJson The raw JSON schema string.
   * @return The schema string with unknown $schema values removed.
   * @throws IOException When the schema cannot be parsed.
   */
  public static String sanitizeSchema(String schemaJson) throws IOException {
    JsonNode node = OBJECT_MAPPER.readTree(schemaJson);
    JsonNode sanitized = sanitizeSchemaNode(node);
    return OBJECT_MAPPER.writeValueAsString(sanitized);
  }

  /**
   * Sanitizes a JsonNode by removing explicit $schema declarations from unknown dialects. This allows networknt to apply
   * DRAFT_4 as the configured default for those schemas.
   *
   * @param schemaNode The JSON schema node.
   * @return The sanitized node (may be the same instance if nothing was changed).
   */
  public static JsonNode sanitizeSchemaNode(JsonNode schemaNode) {
    // Only a top-level $schema is examined; nested declarations pass through untouched.
    if (schemaNode.isObject() && schemaNode.has(SchemaTypeUtils.SCHEMA)) {
      String schemaValue = schemaNode.get(SchemaTypeUtils.SCHEMA).asText();
      if (!isValidDialect(schemaValue)) {
        LOGGER.warn("json-schema doesn't declare a valid version. Defaulting to draft-4...");
        // Copied, not edited in place, so the caller's node is never changed; unchanged input
        // returns the same instance.
        ObjectNode copy = (ObjectNode) schemaNode.deepCopy();
        copy.remove(SchemaTypeUtils.SCHEMA);
        return copy;
      }
    }
    return schemaNode;
  }

  private static boolean isValidDialect(String schemaUri) {
    // Substring matching accepts any URI containing these markers, whatever host or suffix it has;
    // an empty or non-textual value matches none and is removed.
    return schemaUri.contains("draft-04")
        || schemaUri.contains("draft-06")
        || schemaUri.contains("draft-07")
        || schemaUri.contains("draft/2019-09")
        || schemaUri.contains("draft/2020-12");
  }

  /**
   * Creates a networknt SchemaRegistry configured with DRAFT_4 as the default specification version and with schema preloading
   * enabled, so the meta-schema is built eagerly. Its loader fetches the resources that {@code $ref}s name (files and URLs).
   */
  public static SchemaRegistry createSchemaRegistry() {
    SchemaRegistryConfig config = SchemaRegistryConfig.builder()
        .preloadSchema(true)
        .build();
    return SchemaRegistry.withDefaultDialect(SpecificationVersion.DRAFT_4, schemaRegistryBuilder -> {
      schemaRegistryBuilder.schemaRegistryConfig(config);
      schemaRegistryBuilder.schemaLoader(schemaLoader -> schemaLoader.fetchRemoteResources());
    });
  }

  /**
   * Attempts to load the schema from the given file using a newly created schema registry.
   *
   * @param schemaFile The json schema file
   * @return The schema object.
   * @throws IOException In case of invalid schema
   */
  public static SchemaWrapper loadSchemaFromFile(File schemaFile) throws IOException {
    return loadSchemaFromFile(schemaFile, createSchemaRegistry());
  }

  /**
   * Attempts to load the schema from the given file using the given schema registry.
   *
   * @param schemaFile     The json schema file
   * @param schemaRegistry The registry of schemas
   * @return The schema object.
   * @throws IOException In case of invalid schema
   */
  public static SchemaWrapper loadSchemaFromFile(File schemaFile, SchemaRegistry schemaRegistry) throws IOException {
    try (InputStream inputStream = new FileInputStream(schemaFile)) {

      if (SchemaWrapper.useNetworknt()) {
        // Read raw content; it gets sanitized before being passed to networknt, removing unknown $schema values so
        // networknt doesn't reject the document as an unsupported meta-schema.
        String schemaContent = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        // The file URI becomes the base, so relative $ref values resolve against the file's
        // location.
        return loadSchemaFromString(schemaContent, schemaFile.toURI(), schemaRegistry);
      } else {
        JSONObject rawSchema = new JSONObject(new JSONTokener(inputStream));
        return generateSchema(rawSchema, schemaFile.toURI());
      }
    }
  }

  /**
   * Attempts to load the schema from the given string.
   *
   * @param schemaData The json schema representation
   * @return The schema object.
   * @throws IOException In case of invalid schema
   */
  public static SchemaWrapper loadSchemaFromString(String schemaData) throws IOException {
    return loadSchemaFromString(schemaData, null);
  }

  /**
   * Attempts to load the schema from the given string using a newly created schema registry.
   *
   * @param schemaData The json schema representation
   * @param baseURI    The base uri path for the schema data
   * @return The schema object.
   * @throws IOException In case of invalid schema
   */
  public static SchemaWrapper loadSchemaFromString(String schemaData, URI baseURI) throws IOException {
    return loadSchemaFromString(schemaData, baseURI, createSchemaRegistry());
  }

  /**
   * Attempts to load the schema from the given string using the given schema registry.
   *
   * @param schemaData     The json schema representation
   * @param baseURI        The base uri path for the schema data
   * @param schemaRegistry The registry of schemas
   * @return The schema object.
   * @throws IOException In case of invalid schema
   */
  public static SchemaWrapper loadSchemaFromString(String schemaData, URI baseURI, SchemaRegistry schemaRegistry)
      throws IOException {
    if (SchemaWrapper.useNetworknt()) {
      // Without a base URI the registry gets a null location, so relative references have nothing
      // to resolve against.
      SchemaLocation schemaLocation = baseURI != null ? SchemaLocation.of(baseURI.toString()) : null;
      Schema schema = schemaRegistry.getSchema(schemaLocation, sanitizeSchema(schemaData), InputFormat.JSON);
      return SchemaWrapper.of(schema);
    } else {
      JSONObject rawSchema = new JSONObject(new JSONTokener(schemaData));
      return generateSchema(rawSchema, baseURI);
    }
  }

  public static SchemaWrapper generateSchema(JSONObject rawSchema, URI baseUri,
                                             final Consumer<SchemaLoader.SchemaLoaderBuilder> schemaLoaderBuilderConsumer) {
    final SchemaLoader.SchemaLoaderBuilder schemaLoaderBuilder = new SchemaLoader.SchemaLoaderBuilder();
    // The consumer runs only when a base URI exists; with a null base the customization is dropped
    // silently.
    Optional.ofNullable(baseUri).ifPresent(schemaLoaderBuilderUri -> {
      schemaLoaderBuilder.resolutionScope(baseUri);
      if (schemaLoaderBuilderConsumer != null) {
        schemaLoaderBuilderConsumer.accept(schemaLoaderBuilder);
      }
    });
    schemaLoaderBuilder.schemaJson(rawSchema);
    SchemaLoader schemaLoader;
    try {
      schemaLoader = schemaLoaderBuilder.build();
    } catch (SchemaException e) {
      // Matches the loader's exact message text; any other SchemaException, or a changed message,
      // is rethrown.
      if ("#: could not determine version".equals(e.getMessage())) {
        // the schema declares no version directive, so fall back to draft-v7
        LOGGER.warn("json-schema doesn't declare a version. Defaulting to draft-v7...");
        // Reuses the same builder, so the resolution scope and schema client set above stay in
        // effect on the retry.
        schemaLoaderBuilder.draftV7Support();
        schemaLoader = schemaLoaderBuilder.build();
      } else {
        throw e;
      }
    }
    return SchemaWrapper.of(schemaLoader.load().build());
  }

  public static SchemaWrapper generateSchema(JSONObject rawSchema, URI baseUri) {
    return generateSchema(rawSchema, baseUri, null);
  }

}
