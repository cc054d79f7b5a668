/*
 * Declares a generic trait over A that has no members.
 */
package uk.co.quarilix.mongodb.dao

trait UpdateDSL[A] {
}
