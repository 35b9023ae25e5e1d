/*
 * Hands each caller of its static method a newly created NonCachingURLStreamHandlerFactory, never
 * a shared instance.
 */
package org.mule.runtime.module.artifact.api.classloader.jar;

public class CachingURLStreamHandlerFactory {

  public static NonCachingURLStreamHandlerFactory getCachingURLStreamHandlerFactory() {
    return new NonCachingURLStreamHandlerFactory();
  }
}
