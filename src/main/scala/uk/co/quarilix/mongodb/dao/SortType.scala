/*
 * Two sort directions, Ascending and Descending, as an enum separate from IndexType despite
 * identical cases.
 */
package uk.co.quarilix
package mongodb.dao

enum SortType {

  case Ascending, Descending
}
