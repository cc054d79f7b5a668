/*
 * Two index key directions, Ascending and Descending, as a closed Scala 3 enum with no other
 * members.
 */
package uk.co.quarilix
package mongodb.dao

enum IndexType {

  case Ascending, Descending
}
