// Stand-in for the weave engine's type AST node (a marker here).
package org.mule.weave.v2.parser.ast.types

trait WeaveTypeNode
