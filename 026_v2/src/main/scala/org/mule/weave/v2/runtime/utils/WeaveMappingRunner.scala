/*
 * Command-line entry point that parses options, compiles the DataWeave script named by the last
 * argument, prints its errors and warnings, and runs it. Options fill three mutable fields before
 * compiling, and those fields build the writer and the named readers at execution. With -debug,
 * the script waits for a TCP debugger session and runs on a separate thread, while the main thread
 * blocks on a latch until that run ends.
 */
package org.mule.weave.v2.runtime.utils

import org.mule.weave.v2.interpreted.InterpretedMappingExecutableWeave
import org.mule.weave.v2.interpreted.debugger.server.tcp.TcpServerDebuggerProtocol
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.runtime._
import org.mule.weave.v2.sdk.{ParsingContextFactory, WeaveResourceFactory}

import java.io.{File, FileOutputStream, OutputStream}
import java.util.concurrent.CountDownLatch

object WeaveMappingRunner extends App {

  var output: OutputStream = System.out
  var inputs: Seq[(String, File)] = Seq()
  var debug: Boolean = false

  // Called after the three fields so they hold their defaults before parsing overwrites them.
  main()

  def usage() = {
    println("weave [-input <name> <value>]* [-debug]? [-output <path>]? <weave file path>")
  }

  def main(): Unit = {
    val ctx: EvaluationContext = EvaluationContext()
    if (args.isEmpty) {
      System.err.println("Data Weave File was not specified.")
      usage()
    } else {
      val file = new File(args.last)
      if (!file.exists()) {
        System.err.println(s"Data Weave File does not exists ${file.getAbsolutePath}.")
        usage()
        return
      } else {
        // Everything except the last argument is an option; for ["-debug", "map.dwl"] the options
        // are just ["-debug"].
        val configArgs = args.slice(0, args.length - 1)
        // Process arguments
        var index = 0;
        while (index < configArgs.length) {
          configArgs(index) match {
            case "-input" =>
              // -input needs a name and a path after it, so at index 0 with only two options the
              // check fails.
              if (index + 2 >= configArgs.length) {
                System.err.println("Invalid amount of arguments on input.")
                usage()
                return
              }
              val input = new File(configArgs(index + 2))
              val inputName = configArgs(index + 1)
              if (!input.exists()) {
                System.err.println(s"Input file ${inputName} does not exists ${input.getAbsolutePath}.")
                usage()
                return
              }
              // A repeated input name is kept here, but the later toMap keeps only its last file.
              inputs = inputs :+ (inputName, input)
              index = index + 3
            case "-output" =>
              if (index + 1 >= configArgs.length) {
                System.err.println("Invalid amount of arguments on output.")
                usage()
                return
              }
              output = new FileOutputStream(new File(configArgs(index + 1)))
              index = index + 2
            case "-debug" =>
              debug = true
              index = index + 1
            case unknown =>
              System.err.println(s"Invalid argument ${unknown}.")
              usage()
              return
          }
        }
      }
      //Executing the script
      val result = WeaveCompiler.compile(WeaveResourceFactory.fromFile(file), ParsingContextFactory.createParsingContext(new NameIdentifier(file.getName)))
      result.errorMessages.foreach(message => {
        println(s"[Error] ${message._2.message}. {${message._1.startPosition.line}:${message._1.startPosition.column}}:\n${message._1.locationString}")
      })
      result.warningMessages.foreach(message => {
        println(s"[Warning] ${message._2.message}. {${message._1.startPosition.line}:${message._1.startPosition.column}}:\n${message._1.locationString}")
      })
      // An empty result with no errors also stops here, printing a count of 0.
      if (result.hasErrors || result.isEmpty) {
        println(s"${result.errorMessages.size} Errors where found.")
      } else {
        val engine = result.getResult.executable
        if (debug) {
          val latch: CountDownLatch = new CountDownLatch(1)
          val protocol = TcpServerDebuggerProtocol();
          // The cast requires the compiled executable to be the interpreted mapping type.
          val debuggingSession = engine.asInstanceOf[InterpretedMappingExecutableWeave].debug(protocol)
          // Runs the mapping on a new thread so the listener callback returns at once.
          debuggingSession.addSessionListener(() => {
            new Thread {
              override def run() {
                try {
                  engine.write(ExecutableWeaveHelper.buildWriter(engine, output), ExecutableWeaveHelper.buildReaders(engine, inputs.toMap, ctx), ctx = ctx)
                } finally {
                  try {
                    protocol.disconnect()
                  } finally {
                    latch.countDown()
                  }
                }
              }
            }.start()
          })
          println("Waiting for debugger client to connect.")
          // Blocks the main thread until the debug run thread finishes.
          latch.await()
        } else {
          // Without -debug the mapping runs directly on the main thread.
          engine.write(ExecutableWeaveHelper.buildWriter(engine, output), ExecutableWeaveHelper.buildReaders(engine, inputs.toMap, ctx), ctx = ctx)
        }
      }
    }
  }
}
