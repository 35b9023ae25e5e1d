/*
 * Builds a DataWeave document AST from a Mapping tree and renders it as source text. generateCode
 * takes the tree from generateDocumentAst, which joins a version and output header to the body
 * from generateAst, and writes it through CodeGenerator into a StringCodeWriter. generateAst turns
 * each inner mapping into a map call whose lambda body is again generateAst of that mapping. It
 * places arrow and expression assignments into a mutable ObjectNode by walking their target paths.
 * Intermediate objects are created on demand and found again by key, so assignments sharing a path
 * prefix nest under the same object, in processing order.
 */
package org.mule.weave.v2.mapping

import org.mule.weave.v2.codegen.{CodeGenerator, StringCodeWriter}
import org.mule.weave.v2.grammar.AsOpId
import org.mule.weave.v2.parser.annotation.{EnclosedMarkAnnotation, InfixNotationFunctionCallAnnotation}
import org.mule.weave.v2.parser.ast.functions._
import org.mule.weave.v2.parser.ast.header.HeaderNode
import org.mule.weave.v2.parser.ast.header.directives.{ContentType, OutputDirective, VersionDirective}
import org.mule.weave.v2.parser.ast.operators.BinaryOpNode
import org.mule.weave.v2.parser.ast.structure._
import org.mule.weave.v2.parser.ast.types.{TypeReferenceNode, WeaveTypeNode}
import org.mule.weave.v2.parser.ast.variables.{NameIdentifier, VariableReferenceNode}
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.location.UnknownLocation
import org.mule.weave.v2.ts.WeaveType

class MappingCodeGenerator {

  /**
   * The default output type is application/json; the returned string is whatever the writer holds
   * after generate has walked the whole tree.
   */
  def generateCode(mapping: Mapping, outputType: String = "application/json"): String = {
    val astNode = generateDocumentAst(mapping, outputType)
    val writer = new StringCodeWriter()
    val codeGenerator = new CodeGenerator(writer)
    codeGenerator.generate(astNode)
    writer.codeContent()
  }

  def generateDocumentAst(rootMapping: Mapping, outputType: String = "application/json"): AstNode = {
    val header = createHeader(outputType)
    DocumentNode(header, generateAst(rootMapping))
  }

  /**
    * Generates a complete AST structure out of a mapping definition
    */
  private def generateAst(mapping: Mapping): AstNode = {

    val innerMappings = mapping.innerMappings
    val arrowAssignments = mapping.arrowAssignments
    val exprAssignments = mapping.expressionAssignments

    // Shortcut
    if (arrowAssignments.isEmpty && exprAssignments.isEmpty && innerMappings.length == 1) {
      val innerMapping = innerMappings.head
      processInnerMapping(innerMapping, innerMapping.getRelativeTargetPath(), None, None, None)

    } else {

      // this is the root object
      val rootObject = ObjectNode(Seq())

      // generate for inner scopes
      innerMappings.foreach { innerMapping =>
        // Passing rootObject as both the current node and the result makes missing path segments
        // nest inside the root.
        processInnerMapping(innerMapping, innerMapping.getRelativeTargetPath(), Some(rootObject), None, Some(rootObject))
      }

      // generate for inner arrow assignments
      arrowAssignments.foreach { assignment =>

        val source = assignment.source
        val target = assignment.target
        val sourceType = assignment.sourceType
        val targetType = assignment.targetType

        val targetPath = target.getRelativePath(mapping.target)
        // Assignment sources use this mapping's own index, while the source of an inner mapping's
        // map call uses its index minus one.
        val valueNode = source.toSelector(mapping.getMappingIndex())

        processAssignment(targetPath, valueNode, rootObject, sourceType, targetType)
      }

      // generate for inner expression assignments
      exprAssignments.foreach { assignment =>

        val target = assignment.target
        val expressionNode = assignment.expressionNode
        val sourceType = assignment.sourceType
        val targetType = assignment.targetType

        val targetPath = target.getRelativePath(mapping.target)
        processAssignment(targetPath, expressionNode, rootObject, sourceType, targetType)
      }

      // For a root mapping whose every arrow target starts with an array segment and has higher
      // cardinality than its source, the object becomes the single element of an array, e.g. [ {
      // ... } ].
      if (mapping.isRootMapping() &&
        arrowAssignments.nonEmpty &&
        arrowAssignments.forall(x => x.target.getPath().head.isArray() && x.target.cardinality > x.source.cardinality)) {
        ArrayNode(Seq(rootObject))
      } else {
        rootObject
      }
    }

  }

  /**
    * Walks the target path creating the missing intermediate objects and attaches the inner mapping at its last segment
    */
  private def processInnerMapping(mapping: Mapping, targetPath: Seq[QName], currentNodeMaybe: Option[ObjectNode],
                                  parentMaybe: Option[KeyValuePairNode], result: Option[AstNode]): AstNode = {

    // A path with no segments matches neither case and throws a MatchError.
    targetPath match {
      case _ :: Nil =>
        processInnerMappingLastSegment(mapping, currentNodeMaybe, parentMaybe, result)

      case targetSegment :: targetTail =>
        // Only a key whose value is an ObjectNode is reused; any other value under that name leads
        // to a new pair being appended.
        selectValue(currentNodeMaybe, targetSegment.name)
        match {
          case Some(valueNode) =>
            processInnerMapping(mapping, targetTail, Some(valueNode), parentMaybe, result)
          case None =>
            val emptyObject = ObjectNode(Seq())
            val currentNode = currentNodeMaybe.getOrElse(ObjectNode(Seq()))
            val kvp = addKvp(currentNode, targetSegment.name, emptyObject)
            // The first object created becomes the result, so the outermost node is returned after
            // the recursion. The new pair becomes the parent that the last segment may overwrite.
            processInnerMapping(mapping, targetTail, Some(emptyObject), Some(kvp), result.orElse(Some(currentNode)))
        }
    }
  }

  /**
   * Handles an array or repeated source in exactly two target shapes, array or repeated; any other
   * combination throws.
   */
  private def processInnerMappingLastSegment(mapping: Mapping, currentNodeMaybe: Option[ObjectNode], parentMaybe: Option[KeyValuePairNode], resultMaybe: Option[AstNode]): AstNode = {

    val source = mapping.source
    val target = mapping.target
    val indexOfInnerMap = mapping.getMappingIndex()

    val sourceNode = source.toSelector(indexOfInnerMap - 1)

    if (source.isArrayOrRepeated && target.isArray) {
      // The lambda parameters carry the mapping index, e.g. index 2 gives value2 and index2. The
      // body recurses into generateAst for this mapping's own assignments.
      val rhs = FunctionNode(FunctionParameters(Seq(FunctionParameter(NameIdentifier(s"value$indexOfInnerMap")), FunctionParameter(NameIdentifier(s"index$indexOfInnerMap")))), generateAst(mapping))
      val mapOp: AstNode = createMapOp(sourceNode, rhs)
      // A root target returns the bare map expression; otherwise it is added under the target's
      // name.
      if (target.isRoot()) {
        mapOp
      } else {
        val currentNode = currentNodeMaybe.getOrElse(ObjectNode(Seq()))
        addKvp(currentNode, target.name, mapOp)
        resultMaybe.getOrElse(currentNode)
      }
    } else if (source.isArrayOrRepeated && target.isRepeated) {
      // this is the rhs of the mapping operation
      val node = ObjectNode(Seq(KeyValuePairNode(target.toKey(), generateAst(mapping))))
      // Each source element becomes an object with the single key target.toKey(). The
      // enclosed-marked map call is then the sole element of an object, which yields repeated
      // keys.
      val rhs = FunctionNode(FunctionParameters(Seq(FunctionParameter(NameIdentifier(s"value$indexOfInnerMap")), FunctionParameter(NameIdentifier(s"index$indexOfInnerMap")))), node)
      val mapOp: AstNode = createMapOp(sourceNode, rhs)
      mapOp.annotate(EnclosedMarkAnnotation(UnknownLocation))

      val arrayNode = ObjectNode(Seq(mapOp))
      if (target.isRoot()) {
        arrayNode
      } else {
        // The parent pair's value, the empty object made while walking the path, is replaced by
        // the new object; with no parent the object is only returned.
        parentMaybe.foreach(parent => setValue(parent, arrayNode))
        resultMaybe.getOrElse(arrayNode)
      }
    } else {
      // For example, a source that is neither array nor repeated ends up here.
      throw new RuntimeException("Invalid inner mapping combination")
    }

  }

  private def createMapObject(lhs: AstNode, rhs: AstNode): FunctionCallNode = {
    val node = FunctionCallNode(VariableReferenceNode("mapObject"), FunctionCallParametersNode(Seq(lhs, rhs)))
    node.annotate(InfixNotationFunctionCallAnnotation())
    node
  }

  /**
   * Builds a call to map with both operands, annotated for infix notation.
   */
  private def createMapOp(lhs: AstNode, rhs: AstNode): FunctionCallNode = {
    val node = FunctionCallNode(VariableReferenceNode("map"), FunctionCallParametersNode(Seq(lhs, rhs)))
    node.annotate(InfixNotationFunctionCallAnnotation())
    node
  }

  private def createAsOp(nodeToCast: AstNode, typeNode: WeaveTypeNode): AstNode = {
    BinaryOpNode(AsOpId, nodeToCast, typeNode)
  }

  /**
   * Coerces only when both types are known, they differ, and the target can be written as a simple
   * type reference.
   */
  private def shouldCoerce(maybeSourceType: Option[WeaveType], maybeTargetType: Option[WeaveType]): Boolean = {
    maybeSourceType.isDefined && maybeTargetType.isDefined &&
      maybeSourceType.get != maybeTargetType.get &&
      typeToNode(maybeTargetType.get).isDefined
  }

  /**
   * Matching is by the type's toString name, so only names known to WeaveType.getSimpleType
   * produce a node.
   */
  private def typeToNode(weaveType: WeaveType): Option[WeaveTypeNode] = {
    val weaveTypeStr = weaveType.toString
    val isSimpleType: Boolean = WeaveType.getSimpleType(weaveTypeStr).isDefined
    if (isSimpleType) {
      Some(TypeReferenceNode(NameIdentifier(weaveTypeStr)))
    } else {
      None
    }
  }

  /**
   * Mutates currentNode in place; nothing is returned, so callers rely on the shared root object.
   */
  private def processAssignment(targetPath: Seq[QName], expressionNode: AstNode, currentNode: ObjectNode,
                                maybeSourceType: Option[WeaveType], maybeTargetType: Option[WeaveType]): Unit = {

    targetPath match {
      case lastTarget :: Nil =>
        val valueNode = if (shouldCoerce(maybeSourceType, maybeTargetType)) {
          // Both gets succeed here because shouldCoerce already required the target type and its
          // type node to exist.
          createAsOp(expressionNode, typeToNode(maybeTargetType.get).get)
        } else {
          expressionNode
        }
        addKvp(currentNode, lastTarget.name, valueNode)
      case targetSegment :: targetTail =>
        val targetSegmentName = targetSegment.name
        selectValue(currentNode, targetSegmentName) match {
          case Some(valueNode) => processAssignment(targetTail, expressionNode, valueNode, maybeSourceType, maybeTargetType)
          case None =>
            val emptyObject = ObjectNode(Seq())
            // An array segment stores the new object inside a one-element array, and the walk
            // continues into that inner object.
            if (targetSegment.isArray()) {
              addKvp(currentNode, targetSegmentName, ArrayNode(Seq(emptyObject)))
            } else {
              addKvp(currentNode, targetSegmentName, emptyObject)
            }
            processAssignment(targetTail, expressionNode, emptyObject, maybeSourceType, maybeTargetType)
        }
    }
  }

  private def selectValue(currentNodeMaybe: Option[ObjectNode], keyName: String): Option[ObjectNode] = {
    currentNodeMaybe match {
      case Some(currentNode) => selectValue(currentNode, keyName)
      case None => None
    }
  }

  /**
   * A linear scan that returns the first pair with a plain string key equal to keyName and an
   * object value.
   */
  private def selectValue(currentNode: ObjectNode, keyName: String): Option[ObjectNode] = {

    //TODO maybe a map in the object node would help
    currentNode.elements.collectFirst {
      case KeyValuePairNode(KeyNode(StringNode(name, _), _), value: ObjectNode, _) if name == keyName => value
    }
  }

  /**
   * Appends rather than replaces, so an existing key with the same name stays. The pair is
   * returned so a caller can later swap its value through setValue.
   */
  private def addKvp(obj: ObjectNode, keyName: String, value: AstNode): KeyValuePairNode = {
    val kvp = KeyValuePairNode(KeyNode(keyName), value)
    obj.elements = obj.elements :+ kvp
    kvp
  }

  private def setValue(kvp: KeyValuePairNode, value: AstNode): Unit = {
    kvp.value = value
  }

  /**
   * Only the version and output directives are emitted, with the output directive using the given
   * content type.
   */
  private def createHeader(outputType: String): HeaderNode = {
    HeaderNode(
      VersionDirective() :: OutputDirective(ContentType(outputType), None, None) :: Nil
    )
  }

}
