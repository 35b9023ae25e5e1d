// Stand-in for the weave engine's compiler and executables. It runs only the plainest scripts: an optional
// `%dw 2.0` header, `output <mime>` and `input <name> <mime>` directives, `---`, and a body that names an input
// (which is read and written as it is). Anything else is a compile error with its location. A directive's MIME type
// parameters, charset aside, are set as the writer's or reader's options.
package org.mule.weave.v2.runtime

import java.io.{File, OutputStream}
import java.nio.charset.Charset

import org.mule.weave.v2.interpreted.{InterpretedMappingExecutableWeave, ModuleNodeLoader}
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.{DataFormatManager, MimeType}
import org.mule.weave.v2.module.reader.{Reader, SourceProvider}
import org.mule.weave.v2.module.writer.Writer
import org.mule.weave.v2.parser.Message
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.exception.WeaveRuntimeException
import org.mule.weave.v2.parser.location.{Position, WeaveLocation}
import org.mule.weave.v2.parser.phase.{ParsingContext, PhaseResult}
import org.mule.weave.v2.sdk.WeaveResource

import scala.collection.mutable.ArrayBuffer

/** A location in a script that shows its line with a caret under the column. */
class SourceWeaveLocation(start: Position, end: Position, name: NameIdentifier, lineText: String) extends WeaveLocation(start, end, name) {
  override def locationString: String = lineText + "\n" + (" " * (start.column - 1)) + "^"
}

class CompilationResult[T](val astNode: T, val executable: ExecutableWeave)

/** A compiled script: its body reads the input it names. */
trait ExecutableWeave {
  def document: DocumentNode

  def name: NameIdentifier

  /** Reads the input the body names and writes it with the writer; the writer's result. */
  def write(writer: Writer, readers: Map[String, Reader] = Map(), ctx: EvaluationContext): Any = {
    implicit val context: EvaluationContext = ctx
    writer.write(execute(readers))
    writer.result
  }

  /** Runs the script without inputs (a module): a body naming an input cannot be resolved. */
  def execute()(implicit ctx: EvaluationContext): Any = document.body.map(_ => execute(Map[String, Reader]()).evaluate).orNull

  private def execute(readers: Map[String, Reader]): Value[_] = {
    val (inputName, location) = document.body.getOrElse(throw new IllegalStateException(s"`${name.name}` has no body to run"))
    val reader = readers.getOrElse(inputName, throw new WeaveRuntimeException(s"Unable to resolve reference of: `$inputName`. No input with that name was given.", location))
    reader.read(inputName)
  }
}

/** A compiled module. */
class ModuleExecutableWeave(val document: DocumentNode, val name: NameIdentifier) extends ExecutableWeave

object WeaveCompiler {

  private val VersionLine = """%dw\s+(\S+)\s*""".r
  private val OutputLine = """output\s+(\S+)\s*""".r
  private val InputLine = """input\s+([A-Za-z_][A-Za-z0-9_]*)\s+(\S+)\s*""".r
  private val Name = """[A-Za-z_][A-Za-z0-9_]*""".r

  def compile(resource: WeaveResource, context: ParsingContext): PhaseResult[CompilationResult[DocumentNode]] = {
    val (document, errors) = parse(resource, context.nameIdentifier, module = false)
    if (errors.nonEmpty) new PhaseResult(None, errors, Seq())
    else new PhaseResult(Some(new CompilationResult(document, new InterpretedMappingExecutableWeave(document, context.nameIdentifier))), Seq(), Seq())
  }

  def compileModule(resource: WeaveResource, context: ParsingContext, loader: ModuleNodeLoader): PhaseResult[CompilationResult[DocumentNode]] = {
    val (document, errors) = parse(resource, context.nameIdentifier, module = true)
    if (errors.nonEmpty) new PhaseResult(None, errors, Seq())
    else new PhaseResult(Some(new CompilationResult(document, new ModuleExecutableWeave(document, context.nameIdentifier))), Seq(), Seq())
  }

  private def parse(resource: WeaveResource, name: NameIdentifier, module: Boolean): (DocumentNode, Seq[(WeaveLocation, Message)]) = {
    val errors = ArrayBuffer[(WeaveLocation, Message)]()
    val lines = resource.content.split("\r?\n", -1)
    val offsets = lines.scanLeft(0)((offset, line) => offset + line.length + 1)

    def location(lineIndex: Int, column: Int): WeaveLocation = {
      val start = Position(offsets(lineIndex) + column - 1, lineIndex + 1, column)
      new SourceWeaveLocation(start, start, name, lines(lineIndex))
    }

    def error(lineIndex: Int, column: Int, message: String): Unit = errors += ((location(lineIndex, column), new Message(message)))

    def mimeType(text: String, lineIndex: Int, column: Int): Option[MimeType] = {
      try {
        val mime = MimeType.fromSimpleString(text)
        if (DataFormatManager.byContentType(mime).isEmpty) {
          error(lineIndex, column, s"Unknown content type `$text`")
          None
        } else {
          Some(mime)
        }
      } catch {
        case _: Exception =>
          error(lineIndex, column, s"Invalid content type `$text`")
          None
      }
    }

    val separator = lines.indexWhere(_.trim == "---")
    // Without `---`, a module is all header and a mapping all body.
    val headerEnd = if (separator >= 0) separator else if (module) lines.length else 0
    var output: Option[MimeType] = None
    var inputs = Map[String, MimeType]()
    for (i <- 0 until headerEnd) {
      val line = lines(i)
      val text = line.trim
      val column = line.indexOf(text) + 1
      text match {
        case "" =>
        case comment if comment.startsWith("//") =>
        case VersionLine(version) =>
          if (version != "2.0") error(i, line.indexOf(version) + 1, s"Unsupported version `$version`, expected `2.0`")
        case OutputLine(mime) =>
          output = mimeType(mime, i, line.lastIndexOf(mime) + 1).orElse(output)
        case InputLine(inputName, mime) =>
          mimeType(mime, i, line.lastIndexOf(mime) + 1).foreach(m => inputs += (inputName -> m))
        case other =>
          error(i, column, s"Unsupported directive `$other`; only `%dw 2.0`, `output <mime>` and `input <name> <mime>` are supported")
      }
    }

    val bodyLines = (if (separator < 0) headerEnd else separator + 1) until lines.length
    val bodyStart = bodyLines.find(i => lines(i).trim.nonEmpty && !lines(i).trim.startsWith("//"))
    val body: Option[(String, WeaveLocation)] = bodyStart match {
      case None =>
        if (!module) error(Math.max(0, lines.length - 1), 1, "Missing the body expression, it must name an input")
        None
      case Some(first) =>
        val text = bodyLines.filter(_ >= first).map(lines(_)).mkString("\n").trim
        val column = lines(first).indexOf(lines(first).trim) + 1
        text match {
          case Name() if module =>
            error(first, column, s"Unable to resolve reference of: `$text`. A module has no inputs")
            None
          case Name() => Some((text, location(first, column)))
          case _ =>
            val nameEnd = text.indexWhere(c => !(c.isLetterOrDigit || c == '_'))
            val bad = if (nameEnd <= 0) nameEnd else text.indexWhere(c => !c.isWhitespace, nameEnd)
            val (badLine, badColumn) = if (bad <= 0) (first, column) else {
              val before = text.substring(0, bad)
              val lineOffset = before.count(_ == '\n')
              (first + lineOffset, if (lineOffset == 0) column + bad else bad - before.lastIndexOf('\n'))
            }
            error(badLine, badColumn, s"Unsupported expression `${text.split("\n")(0)}`; the body can only name an input")
            None
        }
    }
    (DocumentNode(output, inputs, body), errors)
  }
}

object ExecutableWeaveHelper {

  private val DEFAULT_OUTPUT = MimeType("application", "json")

  /** The writer of the script's output content type (JSON when the script names none), writing to the stream. */
  def buildWriter(executable: ExecutableWeave, os: OutputStream): Writer = {
    val mime = executable.document.output.getOrElse(DEFAULT_OUTPUT)
    val format = DataFormatManager.byContentType(mime).getOrElse(throw new IllegalArgumentException(s"Unknown content type `$mime`"))
    val writer: Writer = format.writer(Some(os), mime)(EvaluationContext())
    options(mime).foreach(o => writer.settings.set(o._1, o._2))
    writer
  }

  /** The content type's parameters but its charset: options of the reader or writer, which refuses an unknown one. */
  private def options(mime: MimeType): Map[String, String] = mime.parameters.filterKeys(!_.equalsIgnoreCase(MimeType.CHARSET))

  /** A reader per input file: of the content type the script declares for it, else of the file's extension. */
  def buildReaders(executable: ExecutableWeave, inputs: Map[String, File], ctx: EvaluationContext): Map[String, Reader] = {
    inputs.map { case (name, file) =>
      val format = executable.document.inputs.get(name).flatMap(mime => DataFormatManager.byContentType(mime))
        .orElse(DataFormatManager.byExtension(file.getName))
        .getOrElse(throw new IllegalArgumentException(s"Unable to find a data format for input `$name` (${file.getName}); declare it with `input $name <mime>`"))
      val charset = format.defaultCharset.getOrElse(Charset.forName("UTF-8"))
      val reader = format.reader(SourceProvider(file, charset))(ctx)
      executable.document.inputs.get(name).foreach(options(_).foreach(o => reader.settings.set(o._1, o._2)))
      (name, reader)
    }
  }
}
