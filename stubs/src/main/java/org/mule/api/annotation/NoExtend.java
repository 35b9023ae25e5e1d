// Stand-in for the host's API marker: a type that is not meant to be extended outside the host.
package org.mule.api.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
public @interface NoExtend {
}
