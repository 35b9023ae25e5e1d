// Stand-in for the weave engine's security manager service (the runtime permission sandbox): runs a function only when every permission it
// needs is granted (by default all are).
package org.mule.weave.v2.model.service

import org.mule.weave.v2.exception.ExecutionException
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.location.Location

class WeaveRuntimePermission(val name: String) {
  override def toString: String = name
}

class SecurityManagerService(granted: String => Boolean = _ => true) {
  def executeWith(permissions: Array[WeaveRuntimePermission], location: Location, function: () => Value[_]): Value[_] = {
    permissions.find(p => !granted(p.name)).foreach(p => throw new PermissionDeniedException(p.name, location))
    function()
  }
}

class PermissionDeniedException(val permission: String, val location: Location) extends RuntimeException with ExecutionException {
  override def message: String = s"The permission `$permission` is not granted."
}
