/*
 * Writes values of A as BSON documents and derives such writers for case classes and sealed
 * hierarchies. A product writer maps each field label to that field's written value. A sum writer
 * writes through the subtype's writer and tags a document result with a "className" field, which
 * the derived reader matches against subtype labels.
 */
package uk.co.quarilix.mongodb.bson

import shapeless3.deriving.*

/**
  * A [[BsonWriter]] that only works on [[BsonDocument]]s rather than any [[BsonValue]].
  */

trait BsonDocumentWriter[A]
  extends BsonWriter[A] {

  def writeDocument(a: A): BsonDocument

  override def write(a: A): BsonValue = writeDocument(a)
}

object BsonDocumentWriter {

  inline def derived[A](using gen: K0.Generic[A]): BsonDocumentWriter[A] =
    gen.derive(deriveBsonWriterProduct, deriveBsonWriterSum)

  given BsonDocumentWriter[BsonDocument] with
    override def writeDocument(a: BsonDocument): BsonDocument = a

  private def deriveBsonWriterProduct[A](using pInst: K0.ProductInstances[BsonWriter, A], labelling: Labelling[A]): BsonDocumentWriter[A] =
    (a: A) => {
      val empty = Map.empty[String, BsonValue]
      // The label index doubles as the field position for project, so label i is paired with field
      // i.
      val elements = labelling.elemLabels.zipWithIndex.foldLeft(empty) { case (acc, (label, index)) =>
        val value = pInst.project(a)(index) { [pt] => (writer: BsonWriter[pt], pt: pt) =>
          writer.write(pt)
        }
        acc + (label -> value)
      }
      BsonDocument(elements)
    }

  private def deriveBsonWriterSum[A](using cInst: K0.CoproductInstances[BsonWriter, A]): BsonDocumentWriter[A] =
    (a: A) =>
      cInst.fold(a) { [t <: A] => (st: BsonWriter[t], t: t) =>
        st.write(t) match {
          case bd: BsonDocument =>
            // Case objects compile to classes whose simple names end in "$", unlike their labels.
            bd + ("className" -> BsonString(t.getClass.getSimpleName.stripSuffix("$")))
          case bson =>
            // A result that is not a document is wrapped under "value" and gets no className tag.
            BsonDocument("value" -> bson)
        }
      }
}
