// Stand-in for the weave engine's working directory service (a marker: the parts only pass it on).
package org.mule.weave.v2.io.service

trait WorkingDirectoryService
