/*
 * Converts types that have a string form to and from BSON strings. BsonStringLike supplies the
 * parsing and printing. BsonStringLikeImplicits uses it to build a BSONHandler that writes through
 * asString and reads through fromString. TryBsonStringLike adapts a Try-based parser to the Either
 * shape.
 */
package uk.co.quarilix.mongodb

import java.io.{PrintWriter, StringWriter}

import reactivemongo.bson.{BSONHandler, BSONString}

import scala.util.{Failure, Success, Try}

abstract class TryBsonStringLike[E](e: E) {
  def fromTry(str: String): Try[E]

  def fromString(str: String): Either[String, E] = fromTry(str) match {
    case Success(s) => Right(s)
    // A failed parse becomes a Left holding the full printed stack trace, not just the exception
    // message.
    case Failure(t) =>
      val writer = new StringWriter()
      t.printStackTrace(new PrintWriter(writer))
      Left(writer.toString)
  }

}

trait BsonStringLike[E] {
  def fromString(str: String): Either[String, E]

  def asString(e: E): String
}

trait BsonStringLikeImplicits[E] {
  implicit def bsonStringLikeHandler(implicit bsonStringLike: BsonStringLike[E], stringHandler: BSONHandler[BSONString, String]): BSONHandler[BSONString, E] = {
    new BSONHandler[BSONString, E] {
      override def  write(t: E): BSONString = stringHandler.write(bsonStringLike.asString(t))

      override def read(bson: BSONString): E = bsonStringLike.fromString(bson.value) match {
        case Right(v) => v
        // A parse failure ends the read by throwing, with the Left text as the message.
        case Left(msg) => throw new IllegalStateException(msg)
      }
    }
  }

}
