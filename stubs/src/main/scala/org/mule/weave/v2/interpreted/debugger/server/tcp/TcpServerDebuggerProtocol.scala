// Stand-in for the weave engine's TCP debugger server: waits on a loopback port for one client, starts the
// session when it connects, tells it when the run ends. The port is the system property weave.debugger.port
// (default 6565).
package org.mule.weave.v2.interpreted.debugger.server.tcp

import java.io.PrintWriter
import java.net.{InetAddress, ServerSocket, Socket}
import java.nio.charset.StandardCharsets

import org.mule.weave.v2.interpreted.DebuggingSession

class TcpServerDebuggerProtocol(port: Int) {
  @volatile private var server: ServerSocket = _
  @volatile private var client: Socket = _
  @volatile private var out: PrintWriter = _

  def start(session: DebuggingSession): Unit = {
    server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress)
    val acceptor = new Thread(() => {
      try {
        client = server.accept()
        out = new PrintWriter(new java.io.OutputStreamWriter(client.getOutputStream, StandardCharsets.UTF_8), true)
        out.println(s"Debugging session started: ${session.scriptName}")
        session.clientConnected()
      } catch {
        case _: java.io.IOException => // closed before a client came
      }
    }, "weave-debugger-server")
    acceptor.setDaemon(true)
    acceptor.start()
  }

  def disconnect(): Unit = {
    if (out != null) {
      out.println("Debugging session ended")
      out.flush()
    }
    if (client != null) client.close()
    if (server != null) server.close()
  }
}

object TcpServerDebuggerProtocol {
  val DEFAULT_PORT = 6565

  def apply(): TcpServerDebuggerProtocol = new TcpServerDebuggerProtocol(Integer.getInteger("weave.debugger.port", DEFAULT_PORT))
}
