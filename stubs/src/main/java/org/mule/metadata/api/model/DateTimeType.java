// Stand-in for the host's metadata model: the DateTime type.
package org.mule.metadata.api.model;

public interface DateTimeType extends MetadataType {
}
