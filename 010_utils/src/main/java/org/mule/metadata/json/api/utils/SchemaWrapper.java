package org.mule.metadata.json.api.utils;

import com.networknt.schema.Schema;

import java.util.concurrent.atomic.AtomicBoolean;

import org.mule.api.annotation.properties.KillSwitch;

/**
 * Abstraction over the two JSON Schema library implementations (networknt and everit). This wrapper allows the rest of the code
 * to work with either library transparently.
 * <p>
 * The library used is controlled by the system property/kill-switch {@value USE_NETWORKNT_PROPERTY}. When networknt is disabled,
 * this class falls back to the everit library.
 */
public abstract class SchemaWrapper {

  /**
   * Marked as a kill switch, letting the networknt path be turned off by system property.
   */
  @KillSwitch
  private static final String USE_NETWORKNT_PROPERTY = "mule.metadata.json.useNetworknt";

  /**
   * Read once at class load; later changes to the property apply only after resetNetworknt.
   */
  private static final AtomicBoolean USE_NETWORKNT = new AtomicBoolean(getDefaultValue());

  public abstract boolean isNetworknt();

  public abstract Schema asNetworknt();

  public abstract org.everit.json.schema.Schema asEverit();

  public static SchemaWrapper of(Schema schema) {
    return new NetworkntSchemaWrapper(schema);
  }

  public static SchemaWrapper of(org.everit.json.schema.Schema schema) {
    return new EveritSchemaWrapper(schema);
  }

  private static boolean getDefaultValue() {
    // Defaults to networknt when the property is absent; any value other than "true"
    // (case-insensitive) selects everit.
    return Boolean.parseBoolean(System.getProperty(USE_NETWORKNT_PROPERTY, "true"));
  }

  /**
   * Check if networknt is being currently used
   *
   * @return True is currently being used, FALSE otherwise
   */
  public static boolean useNetworknt() {
    return USE_NETWORKNT.get();
  }

  /**
   * Disables the use of networknt. Everit will be used instead.
   */
  public static void disableNetworknt() {
    // Process-wide: affects every later load in all threads, and it persists until resetNetworknt.
    USE_NETWORKNT.set(false);
  }

  /**
   * Resets the configuration to honor the provided {@value USE_NETWORKNT_PROPERTY} system property again.
   */
  public static void resetNetworknt() {
    USE_NETWORKNT.set(getDefaultValue());
  }

  private static class NetworkntSchemaWrapper extends SchemaWrapper {

    private final Schema schema;

    NetworkntSchemaWrapper(Schema schema) {
      this.schema = schema;
    }

    @Override
    public boolean isNetworknt() {
      return true;
    }

    @Override
    public Schema asNetworknt() {
      return schema;
    }

    @Override
    public org.everit.json.schema.Schema asEverit() {
      // Callers must check isNetworknt before unwrapping; asking for the other library's schema
      // fails.
      throw new IllegalStateException("This is a networknt schema, not everit");
    }
  }

  private static class EveritSchemaWrapper extends SchemaWrapper {

    private final org.everit.json.schema.Schema schema;

    EveritSchemaWrapper(org.everit.json.schema.Schema schema) {
      this.schema = schema;
    }

    @Override
    public boolean isNetworknt() {
      return false;
    }

    @Override
    public Schema asNetworknt() {
      throw new IllegalStateException("This is an everit schema, not networknt");
    }

    @Override
    public org.everit.json.schema.Schema asEverit() {
      return schema;
    }
  }
}
