// Stand-in for the weave engine's compiler message.
package org.mule.weave.v2.parser

class Message(val message: String) {
  override def toString: String = message
}
