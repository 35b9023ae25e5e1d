// Stand-in for the weave engine's type schemas: a list of schema properties.
package org.mule.weave.v2.model.structure.schema

trait Schema {
  def properties: scala.collection.Seq[_]
}

class DefaultSchema(val properties: scala.collection.Seq[_]) extends Schema
