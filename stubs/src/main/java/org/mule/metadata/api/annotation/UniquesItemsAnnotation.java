// Stand-in for the host's metadata model: marks an array whose items are unique.
package org.mule.metadata.api.annotation;

public class UniquesItemsAnnotation implements TypeAnnotation {

  @Override
  public String getName() {
    return "uniques";
  }
}
