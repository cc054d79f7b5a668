/*
 * Makes a type with an optional _id both a BSON document codec and able to read and replace that
 * id. derived assembles a codec from a derived BSON reader and writer. It then wraps the codec in
 * DerivedPersistable, which passes reading and writing to the codec and the id operations to two
 * functions.
 */
package uk.co.quarilix.mongodb.persistable

import shapeless3.deriving.K0
import uk.co.quarilix.mongodb.bson.{BsonDocument, BsonDocumentCodec, BsonDocumentReader, BsonDocumentWriter, BsonValue, ID}

import scala.reflect.Selectable.reflectiveSelectable
import scala.util.Try

trait Persistable[A] extends BsonDocumentCodec[A]:
  extension (a: A) 
    def _id: Option[ID]
    def withId(newId: ID): A

class DerivedPersistable[A <: Object { val _id: Option[ID] }](codec: BsonDocumentCodec[A], idFn: A => Option[ID], withIdFn: A => ID => A)
  extends Persistable[A]:

  extension (a: A)
    override def _id: Option[ID] = idFn(a)
    override def withId(newId: ID): A = withIdFn(a)(newId)


  override def readDocument(doc: BsonDocument): Try[A] = codec.readDocument(doc)

  override def writeDocument(t: A): BsonDocument = codec.writeDocument(t)

object Persistable:
  inline def derived[A <: Object { val _id: Option[ID] }](using gen: K0.Generic[A]): Persistable[A] = 
    val reader: BsonDocumentReader[A] = BsonDocumentReader.derived[A]
    val writer: BsonDocumentWriter[A] = BsonDocumentWriter.derived[A]
    // One codec is shared by reading, writing and withId. In withId, a failed read-back throws
    // from .get instead of returning a Try.
    val codec: BsonDocumentCodec[A] = new BsonDocumentCodec[A]:
      override def readDocument(doc: BsonDocument): Try[A] = reader.readDocument(doc)
      override def writeDocument(a: A): BsonDocument = writer.writeDocument(a)
    // A new id is set by rewriting the "_id" field of the document form and reading it back.
    DerivedPersistable[A](
      codec,
      a => a._id,
      a => newId =>
        val fields = codec.writeDocument(a).fields + ("_id" -> BsonValue(new org.bson.BsonObjectId(new org.bson.types.ObjectId(newId.id))))
        codec.readDocument(new BsonDocument(fields)).get
    )
