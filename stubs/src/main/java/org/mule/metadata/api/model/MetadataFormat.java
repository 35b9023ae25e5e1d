// Stand-in for the host's metadata model: the format a type describes (java, json, ...), with its valid media types.
package org.mule.metadata.api.model;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class MetadataFormat {

  public static final MetadataFormat JAVA = new MetadataFormat("Java", "java", "application/java");
  public static final MetadataFormat JSON = new MetadataFormat("Json", "json", "application/json");
  public static final MetadataFormat XML = new MetadataFormat("XML", "xml", "application/xml", "text/xml");
  public static final MetadataFormat CSV = new MetadataFormat("CSV", "csv", "application/csv");

  private final String label;
  private final String id;
  private final Set<String> validMimeTypes;

  public MetadataFormat(String label, String id, String... validMimeTypes) {
    this.label = label;
    this.id = id;
    this.validMimeTypes = new LinkedHashSet<>(Arrays.asList(validMimeTypes));
  }

  public String getLabel() {
    return label;
  }

  public String getId() {
    return id;
  }

  public Set<String> getValidMimeTypes() {
    return validMimeTypes;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MetadataFormat && ((MetadataFormat) o).id.equals(id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
