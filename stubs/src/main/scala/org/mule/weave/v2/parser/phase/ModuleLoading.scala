// Stand-in for the weave engine's module loading: loaders that find a module by name, a manager that asks them in
// order (a `loader!module` name asks the loader of that name), and a parser manager that keeps what was parsed.
package org.mule.weave.v2.parser.phase

import org.mule.weave.v2.parser.ModuleParser
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.{NameIdentifierHelper, WeaveResource, WeaveResourceResolver}

import scala.collection.concurrent.TrieMap

class ParsingResult[T](val input: WeaveResource, val astNode: T)

trait ModuleLoader {
  def loadModule(nameIdentifier: NameIdentifier, parsingContext: ParsingContext): Option[PhaseResult[ParsingResult[ModuleNode]]]

  /** The text of the module, when the loader has it as text. */
  def moduleContent(nameIdentifier: NameIdentifier, parsingContext: ParsingContext): Option[String] = None

  /** The name a `name!module` reference selects the loader by. */
  def name(): Option[String] = None
}

object ModuleLoader {
  /** Loads `.dwl` modules the resolver finds. */
  def apply(resolver: WeaveResourceResolver): ModuleLoader = new ModuleLoader {
    override def loadModule(nameIdentifier: NameIdentifier, parsingContext: ParsingContext): Option[PhaseResult[ParsingResult[ModuleNode]]] =
      resolver.resolve(nameIdentifier).map(resource => ModuleParser.parse(ModuleParser.parsingPhase, resource, parsingContext))
  }
}

/** Gives more loaders (for example found through the service loader). */
trait ModuleLoaderProvider {
  def getModuleLoaders(): Seq[ModuleLoader]
}

class ModuleLoaderManager(val loaders: Seq[ModuleLoader]) {

  def loadModule(nameIdentifier: NameIdentifier, parsingContext: ParsingContext): Option[PhaseResult[ParsingResult[ModuleNode]]] = {
    NameIdentifierHelper.loaderName(nameIdentifier) match {
      case Some((loaderName, module)) =>
        loaders.find(_.name().contains(loaderName)).flatMap(_.loadModule(module, parsingContext))
      case None =>
        loaders.iterator.filter(_.name().isEmpty).map(_.loadModule(nameIdentifier, parsingContext)).collectFirst { case Some(result) => result }
    }
  }
}

object ModuleLoaderManager {
  def apply(loaders: Seq[ModuleLoader], provider: ModuleLoaderProvider): ModuleLoaderManager = new ModuleLoaderManager(loaders ++ provider.getModuleLoaders())
}

abstract class ModuleParserManager {
  def parseModule(nameIdentifier: NameIdentifier, parentContext: ParsingContext): Option[PhaseResult[ParsingResult[ModuleNode]]]

  def invalidateModule(nameIdentifier: NameIdentifier): Unit

  def invalidateAll(): Unit

  /** The parsed module after its scope check (the stand-in checks nothing more than the parse). */
  def scopeCheckModule(nameIdentifier: NameIdentifier, parentContext: ParsingContext): Option[PhaseResult[ScopeGraphResult[ModuleNode]]] =
    parseModule(nameIdentifier, parentContext).map(r => new PhaseResult(if (r.isEmpty) None else Some(new ScopeGraphResult(r.getResult().input, r.getResult().astNode)), r.errorMessages, r.warningMessages))

  def getScopeGraphForModule(name: NameIdentifier, parsingContext: ParsingContext): PhaseResult[ScopeGraphResult[ModuleNode]] =
    scopeCheckModule(name, parsingContext).getOrElse(throw new IllegalArgumentException(s"Unable to find module `${name.name}`."))

  /** The parsed module after its type check (the stand-in checks nothing more than the parse). */
  def typeCheckModule(name: NameIdentifier, parsingContext: ParsingContext): Option[PhaseResult[TypeCheckingResult[ModuleNode]]] =
    parseModule(name, parsingContext).map(r => new PhaseResult(if (r.isEmpty) None else Some(new TypeCheckingResult(r.getResult().input, r.getResult().astNode)), r.errorMessages, r.warningMessages))
}

object ModuleParserManager {
  /** Parses each module once, through the manager's loaders, until it is invalidated. */
  def apply(moduleLoaderManager: ModuleLoaderManager): ModuleParserManager = new ModuleParserManager {
    private val parsed = TrieMap[NameIdentifier, Option[PhaseResult[ParsingResult[ModuleNode]]]]()

    override def parseModule(nameIdentifier: NameIdentifier, parentContext: ParsingContext): Option[PhaseResult[ParsingResult[ModuleNode]]] =
      parsed.getOrElseUpdate(nameIdentifier, moduleLoaderManager.loadModule(nameIdentifier, new ParsingContext(nameIdentifier)))

    override def invalidateModule(nameIdentifier: NameIdentifier): Unit = parsed.remove(nameIdentifier)

    override def invalidateAll(): Unit = parsed.clear()
  }
}
