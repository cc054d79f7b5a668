/*
 * Decodes BsonValue trees into Scala values through the BsonReader type class, whose read returns
 * a Try. Most instances come from readPF, which lifts a partial function over BSON variants and
 * fails with IllegalArgumentException on any unmatched variant. Seq and Option readers delegate
 * elements to another given reader, and document readers are lifted to plain values.
 */
package uk.co.quarilix.mongodb.bson

import java.time.Instant

import org.bson.types.Decimal128
import uk.co.quarilix.stringlike.StringLike

import scala.reflect.{ClassTag, classTag}
import scala.util.{Failure, Success, Try}

trait BsonReaderInstances {
  def readPF[A: ClassTag](pf: PartialFunction[BsonValue, A]): BsonReader[A] =
    value => pf.lift(value).toRight {
      val className = classTag[A].runtimeClass.getName
      IllegalArgumentException(s"$className cannot be read from type ${value.getClass.getName}")
    }.toTry
  def readPFT[A: ClassTag](pf: PartialFunction[BsonValue, Try[A]]): BsonReader[A] =
    // flatten joins the outer type-mismatch failure with the Try produced by the partial function,
    // so either failure surfaces as one.
    value => readPF(pf).read(value).flatten

  // Reading fails as a whole if any element cannot be read.
  final given [A](using BsonReader[A]): BsonReader[Seq[A]] =
    readPFT { case ba: BsonArray =>
      // get throws at the first element that fails, and the enclosing Try turns that exception
      // into the result.
      Try(ba.values.map(summon[BsonReader[A]].read(_).get))
    }

  final given [A](using BsonReader[A]): BsonReader[Option[A]] =
    readPFT {
      // Only BsonNull yields None; every other value must satisfy the inner reader and is wrapped
      // in Some.
      case BsonNull => Success(None)
      case bv: BsonValue => summon[BsonReader[A]].read(bv).map(Some.apply)
    }

  final given [A: ClassTag](using StringLike[A]): BsonReader[A] =
    readPFT { case bs: BsonString => summon[StringLike[A]].tryDecode(bs.value) }

  final given BsonReader[String] =
    readPF { case bs: BsonString => bs.value }

  final given BsonReader[Int] = readPF { case bi: BsonInt32 => bi.value }

  final given BsonReader[Long] = readPF { case bl: BsonInt64 => bl.value }

  final given BsonReader[Decimal128] = readPF { case bd: BsonDecimal128 => bd.value }

  final given BsonReader[Double] = readPF { case bd: BsonDouble => bd.value }

  final given BsonReader[Boolean] = readPF { case bb: BsonBoolean => bb.value }

  final given BsonReader[ID] = readPF { case bid: BsonObjectId => ID(bid.value.toHexString) }

  final given BsonReader[Instant] = readPF { case bdt: BsonDateTime => bdt.value }

}

// Any document reader can also read a BSON value, provided that value is a document.
given documentReaderAsBsonReader[A](using BsonDocumentReader[A]): BsonReader[A] with {
  override def read(b: BsonValue): Try[A] =
    b match {
      case bd: BsonDocument => summon[BsonDocumentReader[A]].readDocument(bd)
      case _ => Failure(IllegalStateException("A document is required"))
    }
}

trait BsonReader[A] {

  def read(value: BsonValue): Try[A]
}

object BsonReader extends BsonReaderInstances
