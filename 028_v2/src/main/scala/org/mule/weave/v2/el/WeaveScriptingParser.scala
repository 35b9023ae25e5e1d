/*
 * Exception that holds a document compilation phase result in a public field.
 */
package org.mule.weave.v2.el

import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.phase.PhaseResult
import org.mule.weave.v2.runtime.CompilationResult

class WeaveParsingException(val result: PhaseResult[CompilationResult[DocumentNode]]) extends Exception
