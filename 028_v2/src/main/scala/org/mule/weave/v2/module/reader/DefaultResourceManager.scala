/*
 * Concrete ResourceManager that adds no members of its own.
 */
package org.mule.weave.v2.module.reader

class DefaultResourceManager extends ResourceManager {

}
