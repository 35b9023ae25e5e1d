package org.mule.weave.v2.el.module.service

import org.mule.runtime.api.el.BindingContext

/**
 * Gives an evaluation the host's bindings: the global ones and those of the current expression.
 */
class BindingContextProviderService(val globalBindingContext: BindingContext, val localBindingContext: BindingContext)
