/*
 * Lets a record expose an optional ID and return its own concrete type V with one set.
 */
package uk.co.quarilix.mongodb

import uk.co.quarilix.mongodb.bson.ID

trait HasId[V <: HasId[V]] {
  val _id: Option[ID]
  def withId(id: ID): V
}
