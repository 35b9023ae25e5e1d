/*
 * Compiles the DataWeave file named by the first command-line argument and prints every error and
 * warning with its line, column and source location. It runs the compiled module only when
 * compilation produced a result and reported no errors.
 */
package org.mule.weave.v2.runtime.utils

import java.io.File
import java.io.OutputStream

import org.mule.weave.v2.interpreted.ModuleNodeLoader
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.runtime.WeaveCompiler
import org.mule.weave.v2.sdk.ParsingContextFactory
import org.mule.weave.v2.sdk.WeaveResourceFactory

object WeaveMainRunner extends App {

  var output : OutputStream = System.out
  var inputs : Seq[(String, File)] = Seq()
  var debug : Boolean = false

  // In the App body, so it runs once args is populated.
  main()

  def main(): Unit = {

    if (args.isEmpty) {
      System.err.println("Data Weave File was not specified.")
      usage()
    } else {
      val dwFile = new File(args.head)
      if (!dwFile.exists()) {
        System.err.println(s"Data Weave File does not exists ${dwFile.getAbsolutePath}.")
        usage()
        return
      }

      // Created before compiling and later passed implicitly to execute.
      val ctx : EvaluationContext = EvaluationContext()
      //compile it
      val result = WeaveCompiler.compileModule(WeaveResourceFactory.fromFile(dwFile), ParsingContextFactory.createParsingContext(NameIdentifier(dwFile.getName)), ModuleNodeLoader())

      result.errorMessages.foreach(
        message => {
          // Each entry pairs a location (_1) with a message (_2), printed as "[Error] text.
          // {line:column}:" followed by the location string.
          println(s"[Error] ${message._2.message}." + s" {${message._1.startPosition.line}:${message._1.startPosition.column}}:\n${message._1.locationString}")
        }
      )
      result.warningMessages.foreach(
        message => {
          println(s"[Warning] ${message._2.message}." + s" {${message._1.startPosition.line}:${message._1.startPosition.column}}:\n${message._1.locationString}")
        }
      )

      // An empty result with no errors still lands here and prints "0 Errors".
      if (result.hasErrors || result.isEmpty) {
        println(s"${result.errorMessages.size} Errors where found.")
      } else {

        val engine = result.getResult().executable
        engine.execute()(ctx)
      }

    }


  }

  def usage(): Unit = {
    println("weave <weave file path>")
  }
}
