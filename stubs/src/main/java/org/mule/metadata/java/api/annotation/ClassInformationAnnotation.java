// Stand-in for the host's Java metadata: the Java class a type describes.
package org.mule.metadata.java.api.annotation;

import java.util.List;

import org.mule.metadata.api.annotation.TypeAnnotation;

/** Only the class name and whether it is instantiable or a map are kept. */
public class ClassInformationAnnotation implements TypeAnnotation {

  private final String classname;
  private final boolean isInstantiable;
  private final boolean isMap;

  public ClassInformationAnnotation(String classname, boolean hasDefaultConstructor, boolean isInterface,
                                    boolean isInstantiable, boolean isAbstract, boolean isFinal,
                                    List<String> implementedInterfaces, String parent, List<String> genericTypes,
                                    boolean isMap) {
    this.classname = classname;
    this.isInstantiable = isInstantiable;
    this.isMap = isMap;
  }

  @Override
  public String getName() {
    return "classInformation";
  }

  public String getClassname() {
    return classname;
  }

  public boolean isInstantiable() {
    return isInstantiable;
  }

  public boolean isMap() {
    return isMap;
  }
}
