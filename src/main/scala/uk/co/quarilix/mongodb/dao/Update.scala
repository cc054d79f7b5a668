/*
 * Builds $set update documents and joins updates with &&, which merges their documents; the given
 * conversion passes the result to driver calls as Java Bson.
 */
package uk.co.quarilix.mongodb.dao

import uk.co.quarilix.mongodb.bson.{BsonDocument, BsonValue, BsonWriter}
import org.bson.conversions.Bson

class Update(private val bsonDocument: BsonDocument) {

  def &&(otherUpdate: Update): Update = Update(bsonDocument.merge(otherUpdate.bsonDocument))
}

object Update {

  def $set(doc: BsonDocument): Update = Update(BsonDocument("$set" -> doc))
  /**
   * For example, $set("a", v) gives {"$set": {"a": v}}.
   */
  def $set(fieldName: String, bsonValue: BsonValue): Update = Update(BsonDocument("$set" -> BsonDocument(fieldName -> bsonValue)))
  /**
   * The BsonWriter in scope first turns the typed value into a BsonValue, then the overload above
   * wraps it.
   */
  def $set[A](using BsonWriter[A])(fieldName: String, value: A): Update = $set(fieldName, summon[BsonWriter[A]].write(value))

  given Conversion[Update, Bson] = _.bsonDocument.asJava
}
