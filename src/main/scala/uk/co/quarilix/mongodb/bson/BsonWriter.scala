/*
 * Turns Scala values into BsonValue trees through the BsonWriter type class. Its instances sit in
 * a trait that the companion object extends, so implicit search finds them without imports.
 * Container instances ask for the element writer and recurse, so writers compose for types like
 * Option[Seq[Int]].
 */
package uk.co.quarilix.mongodb.bson

import java.time.Instant

import org.bson.types.{Decimal128, ObjectId}
import uk.co.quarilix.stringlike.StringLike

trait BsonWriterInstances {

  given [A](using BsonWriter[A]): BsonWriter[Seq[A]] with
    override def write(as: Seq[A]): BsonValue =
      // Elements keep their order, and Seq(Seq(1)) becomes an array holding one array with a
      // single Int32.
      val array: Seq[BsonValue] = as.map(a => summon[BsonWriter[A]].write(a))
      BsonArray(array)

  given [B <: BsonValue]: BsonWriter[Map[String, B]] with
    /**
     * The values are already BsonValue, so the map is wrapped without converting any entry.
     */
    override def write(as: Map[String, B]): BsonValue = BsonDocument(as)

  given [A](using BsonWriter[A]): BsonWriter[Option[A]] with
    override def write(oa: Option[A]): BsonValue = oa match
      case Some(a) => summon[BsonWriter[A]].write(a)
      // A None field is written as an explicit BsonNull, not left out.
      case None => BsonNull

  given [A](using StringLike[A]): BsonWriter[A] with
    override def write(a: A): BsonValue = BsonString(summon[StringLike[A]].encode(a))

  given BsonWriter[String] with
    override def write(str: String): BsonValue = BsonString(str)

  given BsonWriter[Int] with
    override def write(i: Int): BsonValue = BsonInt32(i)

  given BsonWriter[Long] with
    override def write(l: Long): BsonValue = BsonInt64(l)

  given BsonWriter[Decimal128] with
    override def write(d: Decimal128): BsonValue = BsonDecimal128(d)

  given BsonWriter[Double] with
    override def write(d: Double): BsonValue = BsonDouble(d)

  given BsonWriter[Boolean] with
    override def write(b: Boolean): BsonValue = BsonBoolean(b)

  given BsonWriter[ID] with
    override def write(id: ID): BsonValue =
      new BsonObjectId(new ObjectId(id.id))

  given BsonWriter[Instant] with
    override def write(i: Instant): BsonValue = BsonDateTime(i)

  /**
   * Lets any type that has a BsonDocumentWriter be used wherever a BsonWriter is expected.
   */
  given documentWriterAsBsonWriter[A](using BsonDocumentWriter[A]): BsonWriter[A] with
    override def write(a: A): BsonValue =
      summon[BsonDocumentWriter[A]].writeDocument(a)
}

trait BsonWriter[A] { def write(a: A): BsonValue }

object BsonWriter extends BsonWriterInstances
