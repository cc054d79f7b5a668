/*
 * Reads values of A from BSON documents, fails on any other BSON value, and derives such readers
 * for case classes and sealed hierarchies. A product reader picks each field by label in
 * declaration order and feeds the fields one by one to the field readers, stopping at the first
 * failure. A sum reader chooses the subtype from a string "className" field and hands the whole
 * document to that subtype's reader.
 */
package uk.co.quarilix.mongodb.bson

import shapeless3.deriving.*

import scala.util.*

/**
  * A [[BsonReader]] that only works on [[BsonDocument]]s rather than any [[BsonValue]].
  */

trait BsonDocumentReader[A]
  extends BsonReader[A] {

  def readDocument(doc: BsonDocument): Try[A]
  
  override def read(value: BsonValue): Try[A] =
    value match {
      case doc: BsonDocument => readDocument(doc)
      case _ => Failure(IllegalStateException("Expected a bson document"))
    }
}

object BsonDocumentReader {

  /**
   * Holds the fields still to read and the first read error. An error empties the list, so the
   * readers for later fields receive nothing.
   */
  private case class Acc(fields: List[BsonValue], maybeError: Option[Throwable])
  
  inline def derived[A](using gen: K0.Generic[A]): BsonDocumentReader[A] =
    gen.derive(deriveBsonReaderProduct, deriveBsonReaderSum)

  given BsonDocumentReader[BsonDocument] with
    override def readDocument(doc: BsonDocument): Try[BsonDocument] = Success(doc)

  private def deriveBsonReaderProduct[T](using inst: K0.ProductInstances[BsonReader, T], labelling: Labelling[T]): BsonDocumentReader[T] =
    (doc: BsonDocument) => {
      val fields: Map[String, BsonValue] = doc.fields
      // Find all of the fields in the correct order. Those that don't exist, replace with BsonNull in the hope that
      // it is an option type and can therefore be read as None.
      val orderedFields: List[BsonValue] = labelling.elemLabels.toList.map { child =>
        fields.getOrElse(child, BsonNull)
      }
      inst.unfold(Acc(orderedFields, None)) { [t] => (acc: Acc, reader: BsonReader[t]) =>
        acc.fields match {
          case head :: tail =>
            reader.read(head) match {
              case Success(t) => (Acc(tail, None), Some(t))
              case Failure(e) => (Acc(Nil, Some(e)), None)
            }
          case Nil =>
            (acc, None)
        }
      } match {
        // An error recorded during unfold wins over the generic message below.
        case (Acc(_, Some(e)), None) => Failure(e)
        case (Acc(_, None), None) => Failure(IllegalStateException(s"value is not valid ${labelling.label}"))
        case (_, Some(t)) => Success(t)
      }
    }

  private def deriveBsonReaderSum[A](using cInst: K0.CoproductInstances[BsonReader, A], labelling: Labelling[A]): BsonDocumentReader[A] =
    (doc: BsonDocument) =>
      doc.get("className") match
        case None => Failure(IllegalStateException("Cannot find a discriminator field"))
        case Some(BsonString(className)) =>
          // The discriminator must equal a subtype label exactly. With labels Circle and Square,
          // "Square" gives index 1, and an unknown name gives -1.
          val selectedIndex = labelling.elemLabels.indexOf(className)
          if (selectedIndex < 0) {
            Failure(IllegalStateException(s"$className is not a valid ${labelling.label}"))
          }
          else {
            // The subtype reader gets the full document, className field included, so its own
            // field lookup ignores that extra key.
            cInst.inject(selectedIndex) { [t <: A] => (bsonReader: BsonReader[t]) =>
              bsonReader.read(doc)
            }
          }
        case _ => Failure(IllegalStateException("A discriminator field must be a string"))
}
