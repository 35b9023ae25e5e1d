/*
 * Forwards every ModuleParserManager operation to a delegate while holding the wrapper instance's
 * monitor, passing arguments and results through unchanged. Calls made through one wrapper
 * therefore never overlap, but code that holds the delegate directly is outside that lock.
 */
package org.mule.weave.v2.parser.phase

import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

object SynchronizedParserManager {
  /**
   * Each call creates a new wrapper with its own monitor, so two wrappers around one delegate do
   * not exclude each other.
   */
  def apply(delegate: ModuleParserManager) = new SynchronizedParserManager(delegate)
}

/**
  * A synchronized version of the ModuleParserManager
  */
class SynchronizedParserManager(delegate: ModuleParserManager) extends ModuleParserManager {

  override def invalidateModule(nameIdentifier: NameIdentifier): Unit = synchronized {
    delegate.invalidateModule(nameIdentifier)
  }

  override def parseModule(nameIdentifier: NameIdentifier, parentContext: ParsingContext): Option[PhaseResult[ParsingResult[ModuleNode]]] = synchronized {
    delegate.parseModule(nameIdentifier, parentContext)
  }

  override def scopeCheckModule(nameIdentifier: NameIdentifier, parentContext: ParsingContext): Option[PhaseResult[ScopeGraphResult[ModuleNode]]] = synchronized {
    delegate.scopeCheckModule(nameIdentifier, parentContext)
  }

  override def getScopeGraphForModule(name: NameIdentifier, parsingContext: ParsingContext): PhaseResult[ScopeGraphResult[ModuleNode]] = synchronized {
    delegate.getScopeGraphForModule(name, parsingContext)
  }

  override def typeCheckModule(name: NameIdentifier, parsingContext: ParsingContext): Option[PhaseResult[TypeCheckingResult[ModuleNode]]] = synchronized {
    delegate.typeCheckModule(name, parsingContext)
  }

  override def invalidateAll(): Unit = synchronized {
    delegate.invalidateAll()
  }
}
