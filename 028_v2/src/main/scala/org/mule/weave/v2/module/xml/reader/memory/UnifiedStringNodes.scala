/*
 * Immutable record pairing a text value with two flags, one marking it as CDATA and one saying
 * whether it holds content.
 */
package org.mule.weave.v2.module.xml.reader.memory

case class UnifiedStringNodes(isCdata: Boolean, content: String, hasContent: Boolean)
