/*
 * Turns a field name string into a sealed Sort wrapping a single-field BSON document, through
 * implicit asc and desc methods.
 */
package uk.co.quarilix.mongodb

import reactivemongo.bson.{BSONDocument, BSONElement, BSONLong}

sealed trait Sort

private[mongodb] case class BsonDocumentSort(bsonDocument: BSONDocument) extends Sort

private[mongodb] object BsonDocumentSort {

  /**
   * Takes element producers so that pairs such as field -> BSONLong(1) convert implicitly.
   */
  def apply(elements: reactivemongo.bson.Producer[BSONElement]*): BsonDocumentSort = BsonDocumentSort(BSONDocument(elements: _*))
}

trait SortDSL {

  implicit class SortImplicits(field: String) {

    /**
     * This always returns Some. 1 and -1 are MongoDB's ascending and descending sort directions.
     */
    private def sort(ordering: Long): Option[Sort] = Some(BsonDocumentSort(field -> BSONLong(ordering)))

    def asc: Option[Sort] = sort(1)

    def desc: Option[Sort] = sort(-1)
  }

}

/**
 * Importing SortDSL._ enables the syntax without mixing in the trait.
 */
object SortDSL extends SortDSL
