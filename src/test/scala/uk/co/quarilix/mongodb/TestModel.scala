/*
 * Defines the model shared by the codec, model and StringLike specs. Colour has a lowercase
 * StringLike encoding. Widget has one field of each supported BSON type plus both timestamp
 * fields. Shape is a sealed hierarchy whose derived codec tags each subtype with its className.
 */
package uk.co.quarilix.mongodb

import org.bson.types.Decimal128
import uk.co.quarilix.mongodb.bson.*
import uk.co.quarilix.mongodb.persistable.*
import uk.co.quarilix.stringlike.StringLike

import java.time.Instant

enum Colour:
  case Red, Green

object Colour:
  /**
   * Each case encodes as its lowercased name, so Red is "red" and Green is "green".
   */
  given StringLike[Colour] = StringLike.fromValues(Colour.values, _.toString.toLowerCase)

/**
 * The field types are spread across every reader and writer under test, and the timestamp fields
 * make the derived HasDateCreated and HasLastUpdated instances possible.
 */
case class Widget(
  _id: Option[ID],
  name: String,
  count: Int,
  total: Long,
  weight: Double,
  active: Boolean,
  price: Decimal128,
  colour: Colour,
  tags: Seq[String],
  dateCreated: Option[Instant] = None,
  lastUpdated: Option[Instant] = None
)

object Widget:
  given Persistable[Widget] = Persistable.derived
  given HasDateCreated[Widget] = HasDateCreated.derived
  given HasLastUpdated[Widget] = HasLastUpdated.derived

sealed trait Shape
case class Circle(radius: Int) extends Shape
case object Dot extends Shape

object Shape:
  /**
   * Each subtype gets its own derived document codec next to the codec for the sealed trait.
   */
  given BsonDocumentCodec[Circle] = BsonDocumentCodec.derived
  given BsonDocumentCodec[Dot.type] = BsonDocumentCodec.derived
  given BsonDocumentCodec[Shape] = BsonDocumentCodec.derived
