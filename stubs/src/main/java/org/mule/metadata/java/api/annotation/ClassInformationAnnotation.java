// Stand-in for the host's metadata model: what is known of the Java class behind a type.
package org.mule.metadata.java.api.annotation;

import java.util.List;

import org.mule.metadata.api.annotation.TypeAnnotation;

public class ClassInformationAnnotation implements TypeAnnotation {

  private final String classname;
  private final boolean hasDefaultConstructor;
  private final boolean isInterface;
  private final boolean isInstantiable;
  private final boolean isAbstract;
  private final boolean isFinal;
  private final List<String> implementedInterfaces;
  private final String parent;
  private final List<String> genericTypes;
  private final boolean isMap;

  public ClassInformationAnnotation(String classname, boolean hasDefaultConstructor, boolean isInterface,
                                    boolean isInstantiable, boolean isAbstract, boolean isFinal,
                                    List<String> implementedInterfaces, String parent, List<String> genericTypes,
                                    boolean isMap) {
    this.classname = classname;
    this.hasDefaultConstructor = hasDefaultConstructor;
    this.isInterface = isInterface;
    this.isInstantiable = isInstantiable;
    this.isAbstract = isAbstract;
    this.isFinal = isFinal;
    this.implementedInterfaces = implementedInterfaces;
    this.parent = parent;
    this.genericTypes = genericTypes;
    this.isMap = isMap;
  }

  public String getClassname() {
    return classname;
  }

  public boolean hasDefaultConstructor() {
    return hasDefaultConstructor;
  }

  public boolean isInterface() {
    return isInterface;
  }

  public boolean isInstantiable() {
    return isInstantiable;
  }

  public boolean isAbstract() {
    return isAbstract;
  }

  public boolean isFinal() {
    return isFinal;
  }

  public List<String> getImplementedInterfaces() {
    return implementedInterfaces;
  }

  public String getParent() {
    return parent;
  }

  public List<String> getGenericTypes() {
    return genericTypes;
  }

  public boolean isMap() {
    return isMap;
  }
}
