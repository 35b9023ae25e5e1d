// Stand-in for the weave engine's location capabilities of values.
package org.mule.weave.v2.model

import org.mule.weave.v2.parser.location.Location
import org.mule.weave.v2.parser.location.UnknownLocation

package object capabilities {
  type LocationCapable = org.mule.weave.v2.parser.location.LocationCapable
}

package capabilities {

  trait EmptyLocationCapable extends org.mule.weave.v2.parser.location.LocationCapable {
    override def location(): Location = UnknownLocation
  }

  object UnknownLocationCapable extends EmptyLocationCapable

}
