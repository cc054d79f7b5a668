/*
 * Builds MongoDB filter documents through a small DSL. Every operator wraps a BSONDocument in
 * BsonDocumentQuery, and && deep-merges two of them through Bson.merge, so conditions on one field
 * end up in a single sub-document. Field operators come from an implicit conversion of String, and
 * values are encoded by an implicit BSONWriter. The optional variants turn None into an empty
 * document, which merges away, so an unset bound drops out of a range.
 */
package uk.co.quarilix.mongodb

import reactivemongo.bson.{BSONDocument, BSONElement, BSONValue, BSONWriter}

object Query {
  
  /**
   * An empty filter matches every document and leaves any query unchanged under && on either side.
   */
  val all: Query = BsonDocumentQuery(BSONDocument.empty)

}

sealed trait Query {
  def &&(other: Query): Query
}

private[mongodb] case class BsonDocumentQuery(bsonDocument: BSONDocument) extends Query {

  override def &&(other: Query): Query = {
    other match {
      // ("age" > 1) && ("age" < 9) merges into {age: {$gt: 1, $lt: 9}}. If both sides use the same
      // operator on one field, the right side's value wins.
      case that: BsonDocumentQuery => BsonDocumentQuery(Bson.merge(this.bsonDocument, that.bsonDocument))
    }
  }
  
  def toBsonDocument: BSONDocument = bsonDocument
}

private[mongodb] object BsonDocumentQuery {
  
  /**
   * Lets callers pass key -> value pairs directly; each pair is converted to a BSONElement
   * producer.
   */
  def apply(elements: reactivemongo.bson.Producer[BSONElement]*): BsonDocumentQuery = {
    BsonDocumentQuery(BSONDocument(elements: _*))
  }
  
}

trait QueryDSL {

  def $not(query: Query): Query = {
    query match {
      case documentFilter: BsonDocumentQuery => BsonDocumentQuery("$not" -> documentFilter.bsonDocument)
    }
  }

  def $size(size: Int): Query = {
    BsonDocumentQuery("$size" -> size)
  }

  /**
   * Puts the comparison operators onto field-name strings wherever QueryDSL's members are in
   * scope.
   */
  implicit class QueryImplicits(field: String) {
  
    private def compare[C, B <: BSONValue](comparator: String, value: C)(implicit writer: BSONWriter[C, B]): Query = {
      // Nests the operator under the field name, so "n" > 3 becomes {n: {$gt: 3}}.
      BsonDocumentQuery(field -> BSONDocument(comparator -> writer.write(value)))
    }

    def $eq[O](value: O)(implicit writer: BSONWriter[O, _ <: BSONValue]): Query = compare("$eq", value)(writer)
    def ===[O](value: O)(implicit writer: BSONWriter[O, _ <: BSONValue]): Query = $eq(value)
    def $ne[O](value: O)(implicit writer: BSONWriter[O, _ <: BSONValue]): Query = compare("$ne", value)(writer)
    def !==[O](value: O)(implicit writer: BSONWriter[O, _ <: BSONValue]): Query = $ne(value)
  
    def $gt[C, B <: BSONValue](value: C)(implicit writer: BSONWriter[C, B]): Query = compare("$gt", value)
    def >[C, B <: BSONValue](value: C)(implicit writer: BSONWriter[C, B]): Query = $gt(value)
  
    def $gte[C, B <: BSONValue](value: C)(implicit writer: BSONWriter[C, B]): Query = compare("$gte", value)
    def >=[C, B <: BSONValue](value: C)(implicit writer: BSONWriter[C, B]): Query = $gte(value)
  
    def $lt[C, B <: BSONValue](value: C)(implicit writer: BSONWriter[C, B]): Query = compare("$lt", value)
    def <[C, B <: BSONValue](value: C)(implicit writer: BSONWriter[C, B]): Query = $lt(value)
  
    def $lte[C, B <: BSONValue](value: C)(implicit writer: BSONWriter[C, B]): Query = compare("$lte", value)
    def <=[C, B <: BSONValue](value: C)(implicit writer: BSONWriter[C, B]): Query = $lte(value)
  
    // A missing value yields a query that matches everything.
    private def elvis[C, B <: BSONValue](maybeValue: Option[C], compare: C => Query)(implicit writer: BSONWriter[C, B]): Query = {
      // "n" ?> None gives {}, while "n" ?> Some(3) gives {n: {$gt: 3}}.
      maybeValue.map(compare).getOrElse(BsonDocumentQuery(BSONDocument.empty))
    }

    def ?>[C, B <: BSONValue](maybeValue: Option[C])(implicit writer: BSONWriter[C, B]): Query =
      elvis(maybeValue, >[C, B])
    
    def ?>=[C, B <: BSONValue](maybeValue: Option[C])(implicit writer: BSONWriter[C, B]): Query =
      elvis(maybeValue, >=[C, B])
  
    def ?<[C, B <: BSONValue](maybeValue: Option[C])(implicit writer: BSONWriter[C, B]): Query =
      elvis(maybeValue, <[C, B])
  
    def ?<=[C, B <: BSONValue](maybeValue: Option[C])(implicit writer: BSONWriter[C, B]): Query =
      elvis(maybeValue, <=[C, B])
  
    def ?>=&<=[C, B <: BSONValue](maybeLowerBound: Option[C], maybeUpperBound: Option[C])(implicit writer: BSONWriter[C, B]): Query = 
      // With both bounds None the result is {}. With only a lower bound, such as (Some(1), None),
      // the result is {f: {$gte: 1}}.
      ?>=[C, B](maybeLowerBound) && ?<=[C, B](maybeUpperBound)
  
    def ?>=&<[C, B <: BSONValue](maybeLowerBound: Option[C], maybeUpperBound: Option[C])(implicit writer: BSONWriter[C, B]): Query = 
      ?>=[C, B](maybeLowerBound) && ?<[C, B](maybeUpperBound)
  
    def ?>&<=[C, B <: BSONValue](maybeLowerBound: Option[C], maybeUpperBound: Option[C])(implicit writer: BSONWriter[C, B]): Query = 
      ?>[C, B](maybeLowerBound) && ?<=[C, B](maybeUpperBound)
  
    def ?>&<[C, B <: BSONValue](maybeLowerBound: Option[C], maybeUpperBound: Option[C])(implicit writer: BSONWriter[C, B]): Query = 
      ?>[C, B](maybeLowerBound) && ?<[C, B](maybeUpperBound)
  }
}

/**
 * Allows import QueryDSL._ in place of mixing in the trait.
 */
object QueryDSL extends QueryDSL
