/*
 * A metadata type resolver message callback that ignores every error and warning passed to it.
 */
package org.mule.weave.v2.el

import org.mule.metadata.message.api.el.{ExpressionLanguageMetadataTypeResolver => ELResolver}

object EmptyCallBack extends ELResolver.MessageCallback {
  override def error(s: String, messageLocation: ELResolver.MessageLocation): Unit = {}

  override def warning(s: String, messageLocation: ELResolver.MessageLocation): Unit = {}
}
