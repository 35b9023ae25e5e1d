// Stand-in for the host's metadata model: the Date type.
package org.mule.metadata.api.model;

public interface DateType extends MetadataType {
}
