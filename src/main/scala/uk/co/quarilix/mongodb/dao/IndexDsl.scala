/*
 * Mixers get an empty, ascending, non-unique Index to refine into index definitions.
 */
package uk.co.quarilix.mongodb.dao

trait IndexDsl[A] {
  val index: Index[A] = Index()
}
