/*
 * Bundles the query, update, sort and index DSL traits into one mixin per type.
 */
package uk.co.quarilix.mongodb.dao

trait MongoDSL[A]
  extends QueryDSL[A]
    with UpdateDSL[A]
    with SortDSL[A]
    with IndexDsl[A]
