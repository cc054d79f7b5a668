/*
 * Combines the query, update and sort builders into one importable DSL.
 */
package uk.co.quarilix.mongodb

trait MongoDSL extends QueryDSL with UpdateDSL with SortDSL

object MongoDSL extends MongoDSL
