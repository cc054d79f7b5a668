/*
 * Declares a trait generic in A that has no members or methods.
 */
package uk.co.quarilix.mongodb.dao

trait SortDSL[A] {
}
