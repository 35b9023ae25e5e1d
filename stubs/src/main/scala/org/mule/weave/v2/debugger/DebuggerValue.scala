// Stand-in for the weave engine's debugger wire values: a value as the debugger shows it, and a value of the
// evaluation context.
package org.mule.weave.v2.debugger

trait DebuggerValue extends Serializable

package event {

  trait ContextValue extends Serializable

}
