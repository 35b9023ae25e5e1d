/*
 * Holds everything one parse produces: packed tokens, their location caches, the byte reader for
 * resolving offsets, the interned namespaces and the reader settings.
 */
package org.mule.weave.v2.module.xml.reader
package indexed

import org.mule.weave.v2.model.structure.Namespace
import org.mule.weave.v2.module.reader.GrowableArraySet
import org.mule.weave.v2.module.reader.SourceReader

case class ParseResult(tokens: TokenArray, locationCaches: LocationCaches, reader: SourceReader, namespaces: GrowableArraySet[Namespace], settings: XmlReaderSettings)
