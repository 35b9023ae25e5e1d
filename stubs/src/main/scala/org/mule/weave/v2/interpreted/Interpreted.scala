// Stand-in for the weave engine's interpreter: a compiled mapping reads the input its body names and writes it;
// it can run under a debugging session.
package org.mule.weave.v2.interpreted

import org.mule.weave.v2.interpreted.debugger.server.tcp.TcpServerDebuggerProtocol
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.ModuleParserManager
import org.mule.weave.v2.runtime.ExecutableWeave

/** The loader of the modules a script imports (the stand-in compiler resolves no imports, so it holds nothing). */
class ModuleNodeLoader

object ModuleNodeLoader {
  def apply(): ModuleNodeLoader = new ModuleNodeLoader()

  def apply(parserManager: ModuleParserManager): ModuleNodeLoader = new ModuleNodeLoader()
}

class InterpretedMappingExecutableWeave(val document: DocumentNode, val name: NameIdentifier) extends ExecutableWeave {

  def debug(protocol: TcpServerDebuggerProtocol): DebuggingSession = {
    val session = new DebuggingSession(name.name, protocol)
    protocol.start(session)
    session
  }
}

/** A debugging session: its listeners run when a client connects. */
class DebuggingSession(val scriptName: String, protocol: TcpServerDebuggerProtocol) {
  private val listeners = scala.collection.mutable.ArrayBuffer[() => Unit]()

  def addSessionListener(listener: () => Unit): Unit = synchronized {
    listeners += listener
  }

  def clientConnected(): Unit = {
    val current = synchronized(listeners.toList)
    current.foreach(_.apply())
  }
}
