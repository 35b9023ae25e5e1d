package org.mule.weave.v2.module.core.functions.stringops

/**
 * Word-case conversions of identifiers.
 */
object Inflector {

  /**
   * Lowercase words joined by dashes: camel case, underscores and spaces split words, and an acronym stays one
   * word ("customerID" and "customer_id" give "customer-id", "XMLHttpRequest" gives "xml-http-request").
   */
  def dasherize(str: String): String = {
    str
      .replaceAll("([A-Z]+)([A-Z][a-z])", "$1-$2")
      .replaceAll("([a-z\\d])([A-Z])", "$1-$2")
      .replaceAll("[_\\s]+", "-")
      .toLowerCase
  }
}
