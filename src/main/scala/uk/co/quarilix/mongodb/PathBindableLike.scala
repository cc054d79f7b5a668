/*
 * Parses a keyed path string into an A, giving Left with a message on failure, and turns an ID
 * back into a string.
 */
package uk.co.quarilix.mongodb

import uk.co.quarilix.mongodb.bson.ID

trait PathBindableLike[A] {
  def bind(key: String, value: String): Either[String, A]
  def unbind(key: String, id: ID): String
}
