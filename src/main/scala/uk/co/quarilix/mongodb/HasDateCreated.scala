/*
 * Lets a record expose an optional creation instant and return its own concrete type V with one
 * set.
 */
package uk.co.quarilix.mongodb

import java.time.Instant

trait HasDateCreated[V <: HasDateCreated[V]] {
  val dateCreated: Option[Instant]
  def withDateCreated(dateCreated: Instant): V
}
