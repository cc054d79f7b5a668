/*
 * Builds update documents: $set wraps the given field-value pairs in a $set document, and &&
 * combines two updates with Bson.merge.
 */
package uk.co.quarilix.mongodb

import reactivemongo.bson._

sealed trait Update {
  def &&(otherUpdate: Update): Update
}

trait UpdateDSL {
    def $set(fieldAndValues: (String, BSONValue)*): Update = BsonDocumentUpdate(BSONElement.provided("$set" -> BSONDocument(fieldAndValues)))
}

object UpdateDSL extends UpdateDSL

private[mongodb] case class BsonDocumentUpdate(bsonDocument: BSONDocument) extends Update {
  override def &&(otherUpdate: Update): Update = {
    val BsonDocumentUpdate(otherBsonDocument) = otherUpdate
    BsonDocumentUpdate(Bson.merge(bsonDocument, otherBsonDocument))
  }
}

private[mongodb] object BsonDocumentUpdate {
  /**
   * Builds an update from raw element producers, such as the single $set element above.
   */
  def apply(elements: Producer[BSONElement]*): BsonDocumentUpdate = BsonDocumentUpdate(BSONDocument(elements: _*))
}
