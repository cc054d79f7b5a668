/*
 * Builds document codecs by pairing a document reader with a document writer. The pair comes
 * either from instances already in scope or from deriving both sides from a shapeless generic for
 * A.
 */
package uk.co.quarilix.mongodb.bson

import shapeless3.deriving.*

import scala.util.Try

trait BsonDocumentCodecInstances {

  class DelegatingBsonDocumentCodec[A](reader: BsonDocumentReader[A], writer: BsonDocumentWriter[A])
    extends BsonDocumentCodec[A] {
    override def readDocument(doc: BsonDocument): Try[A] = reader.readDocument(doc)
    override def writeDocument(a: A): BsonDocument = writer.writeDocument(a)
  }

  /**
   * Any type with both document instances in scope gets a codec this way, so it needs no
   * hand-written one.
   */
  given [A](using BsonDocumentReader[A], BsonDocumentWriter[A]): BsonDocumentCodec[A] =
    new DelegatingBsonDocumentCodec[A](summon[BsonDocumentReader[A]], summon[BsonDocumentWriter[A]])

  inline def derived[A](using gen: K0.Generic[A]): BsonDocumentCodec[A] =
    new DelegatingBsonDocumentCodec[A](BsonDocumentReader.derived[A], BsonDocumentWriter.derived[A])
}

/**
  * A [[BsonCodec]] that only works on [[BsonDocument]]s rather than any [[BsonValue]].
  */
trait BsonDocumentCodec[A]
  extends BsonDocumentReader[A]
    with BsonDocumentWriter[A]
    with BsonCodec[A]

object BsonDocumentCodec extends BsonDocumentCodecInstances
