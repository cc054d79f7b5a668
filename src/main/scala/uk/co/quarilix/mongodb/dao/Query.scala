/*
 * Wraps a MongoDB filter document and combines filters; the empty default, exposed as all, matches
 * every document, and the given conversion passes the Java Bson to driver calls.
 */
package uk.co.quarilix.mongodb.dao

import uk.co.quarilix.mongodb.bson.{BsonArray, BsonDocument}
import org.bson.conversions.Bson

case class Query(private val bsonDocument: BsonDocument = BsonDocument()) {

  def &&(other: Query): Query = Query.and(this, other)

  def ||(other: Query): Query = Query.or(this, other)

}

object Query {

  val all: Query = Query()

  def and(queries: Query*): Query = combine("$and", queries)
  def or(queries: Query*): Query = combine("$or", queries)

  private def combine(combinator: String, queries: Seq[Query]): Query = {
    // Operands are nested, not flattened: a && b && c yields $and of [$and of [a, b], c].
    val queryArray: BsonArray = BsonArray.apply(queries.map(_.bsonDocument))
    val document: BsonDocument = BsonDocument(combinator -> queryArray)
    Query(document)
  }

  given Conversion[Query, Bson] = _.bsonDocument.asJava

}
