// Stand-in for the weave engine's later compile phase results: a module after its scope check and after its type
// check (this stand-in checks neither: each holds what was parsed).
package org.mule.weave.v2.parser.phase

import org.mule.weave.v2.sdk.WeaveResource

class ScopeGraphResult[T](val input: WeaveResource, val astNode: T)

class TypeCheckingResult[T](val input: WeaveResource, val astNode: T)
