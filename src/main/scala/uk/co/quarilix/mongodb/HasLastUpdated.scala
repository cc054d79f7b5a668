/*
 * Lets a record expose an optional last-update instant and return a V, bounded by HasDateCreated,
 * with one set.
 */
package uk.co.quarilix.mongodb

import java.time.Instant

trait HasLastUpdated[V <: HasDateCreated[V]] {
  val lastUpdated: Option[Instant]
  def withLastUpdated(lastUpdated: Instant): V
}
