/*
 * Runs the command-line entry points of `WeaveMappingRunner` and `WeaveMainRunner` on temporary
 * files. `run` captures everything they print. The tests check the files written, the compile and
 * file errors reported, and the usage text. `WeaveMappingRunner` keeps `inputs` and `output` on
 * the object between calls, so every run first sets `inputs` back to empty.
 */
package org.mule.weave.v2.module

import _root_.java.io.{ByteArrayOutputStream, File, PrintStream}
import _root_.java.nio.charset.StandardCharsets
import _root_.java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mule.weave.v2.runtime.utils.{WeaveMainRunner, WeaveMappingRunner}

class RunnersTest {

  /**
   * Writes the content as UTF-8 and returns the path, so it can be passed straight as a
   * command-line argument.
   */
  private def file(dir: File, name: String, content: String): String = {
    val f = new File(dir, name)
    Files.write(f.toPath, content.getBytes(StandardCharsets.UTF_8))
    f.getPath
  }

  /** Runs a main and returns what it printed to standard output and standard error. */
  private def run(main: Array[String] => Unit, args: String*): String = {
    // Both the `System` streams and Scala's `Console` streams point at one buffer, since a main
    // may print through either. The `System` streams are restored in `finally` even when main
    // throws; `Console.withOut` restores itself when its block ends.
    val out = new ByteArrayOutputStream()
    val print = new PrintStream(out, true, "UTF-8")
    val (oldOut, oldErr) = (System.out, System.err)
    System.setOut(print)
    System.setErr(print)
    try Console.withOut(print)(Console.withErr(print)(main(args.toArray))) finally {
      System.setOut(oldOut)
      System.setErr(oldErr)
    }
    new String(out.toByteArray, StandardCharsets.UTF_8)
  }

  @Test
  def mappingRunnerMapsInputsToOutputAndReportsCompileErrors(): Unit = {
    val dir = Files.createTempDirectory("runner").toFile
    val csv = file(dir, "in.csv", "name,city\nAnn,\"Paris, FR\"\n")
    val script = file(dir, "map.dwl", "%dw 2.0\noutput application/xml\n---\npayload\n")
    val out = new File(dir, "out.xml")
    WeaveMappingRunner.output = System.out
    // Cleared before each run so inputs from an earlier run cannot carry over.
    WeaveMappingRunner.inputs = Seq()
    // The JSON file is bound to `payload` and written as XML to `out.xml`. The single top-level
    // key `rows` becomes the root element.
    run(WeaveMappingRunner.main, "-input", "payload", file(dir, "root.json", "{\"rows\": {\"row\": {\"name\": \"Ann\"}}}"), "-output", out.getPath, script)
    assertEquals("<?xml version='1.0' encoding='UTF-8'?>\n<rows>\n  <row>\n    <name>Ann</name>\n  </row>\n</rows>", new String(Files.readAllBytes(out.toPath), StandardCharsets.UTF_8))
    WeaveMappingRunner.inputs = Seq()
    val bad = file(dir, "bad.dwl", "%dw 2.0\noutput application/json\n---\npayload.name\n")
    // A body that does more than name an input is a compile error. It is reported at {4:8}, where
    // the `.` stands in `payload.name`, with a caret under that column.
    val printed = run(WeaveMappingRunner.main, "-input", "payload", csv, bad)
    assertTrue(printed.contains("[Error] Unsupported expression `payload.name`; the body can only name an input. {4:8}:\npayload.name\n       ^"), printed)
    assertTrue(printed.contains("1 Errors where found."), printed)
    WeaveMappingRunner.inputs = Seq()
    // A missing input file is reported by input name instead of being read.
    assertTrue(run(WeaveMappingRunner.main, "-input", "payload", new File(dir, "none.csv").getPath, script).contains("Input file payload does not exists"))
  }

  @Test
  def mappingRunnerHandsDirectiveParametersToTheReaderAndWriter(): Unit = {
    val dir = Files.createTempDirectory("runner").toFile
    // Parameters in the directives reach the reader and writer: `|` separates the CSV fields and
    // `indent=false` gives one-line JSON. The quoted `x|y` stays one field.
    val script = file(dir, "map.dwl", "%dw 2.0\ninput payload application/csv;separator=|\noutput application/json;charset=UTF-8;indent=false\n---\npayload\n")
    val out = new File(dir, "out.json")
    WeaveMappingRunner.inputs = Seq()
    run(WeaveMappingRunner.main, "-input", "payload", file(dir, "in.csv", "a|b\n1|\"x|y\"\n"), "-output", out.getPath, script)
    assertEquals("[{\"a\":\"1\",\"b\":\"x|y\"}]", new String(Files.readAllBytes(out.toPath), StandardCharsets.UTF_8))
  }

  @Test
  def mainRunnerStopsAtAMissingFile(): Unit = {
    // A missing module prints an error with the absolute path, and the output ends with the usage
    // line.
    val printed = run(WeaveMainRunner.main, new File("no-such-module.dwl").getAbsolutePath)
    assertTrue(printed.contains(s" File does not exists ${new File("no-such-module.dwl").getAbsolutePath}."), printed)
    assertTrue(printed.endsWith("weave <weave file path>\n"), printed)
    val dir = Files.createTempDirectory("module").toFile
    // A module with only its header runs and prints nothing.
    assertEquals("", run(WeaveMainRunner.main, file(dir, "m.dwl", "%dw 2.0\n")))
  }
}
