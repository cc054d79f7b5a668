/*
 * Defines a type class that pairs an encoder from values to strings with a decoder that may fail,
 * plus constructors that turn plain, Either, Option and fixed-set decoders into the Try form. An
 * instance can become a MongoDB BSON codec or codec provider, or implicitly a circe codec, each
 * storing the value as a plain string.
 */
package uk.co.quarilix.stringlike

import io.circe.{Codec, Decoder, Encoder}
import org.bson.{BsonReader, BsonWriter}
import org.bson.codecs.configuration.{CodecProvider, CodecRegistry}
import org.bson.codecs.{DecoderContext, EncoderContext, Codec => BsonCodec}

import scala.reflect.ClassTag
import scala.util.Try

trait StringLike[V] extends Any with Serializable {
  def encode(v: V): String
  def tryDecode(s: String): Try[V]
}

object StringLike {

  def fromTry[V](encoder: V => String, decoder: String => Try[V]): StringLike[V] =
    new StringLike[V] {
      override def encode(v: V): String = encoder(v)
      override def tryDecode(s: String): Try[V] = decoder(s)
    }

  def fromFunctions[V](encoder: V => String, decoder: String => V): StringLike[V] =
    // Exceptions thrown by decoder become a Failure instead of escaping.
    fromTry[V](encoder, s => Try(decoder(s)))

  def fromEither[V](encoder: V => String, decoder: String => Either[String, V]): StringLike[V] =
    // A Left message is wrapped in an IllegalArgumentException, so the Failure carries that text.
    fromTry[V](encoder, s => decoder(s).left.map(new IllegalArgumentException(_)).toTry)

  def fromOption[V](encoder: V => String, decoder: String => Option[V])(implicit tag: ClassTag[V]): StringLike[V] =
    fromEither[V](encoder, { (s: String) =>
      val fullClassName = tag.runtimeClass.getName
      // Only the part after the last dot is kept, so decoding "pink" for class com.x.Colour gives
      // "pink is not a valid Colour".
      decoder(s).toRight(s"${s} is not a valid ${fullClassName.substring(fullClassName.lastIndexOf('.') + 1)}")
    })

  def fromValues[V](values: Iterable[V], encoder: V => String)(implicit tag: ClassTag[V]): StringLike[V] =
    fromOption[V](encoder, { (token: String) =>
      // Linear scan that re-encodes every value on each decode, so if two values encode alike, the
      // first in iteration order wins.
      values.find { v =>
        token == encoder(v)
      }
    })

  def codec[V](implicit stringLike: StringLike[V], classTag: ClassTag[V]): BsonCodec[V] = new BsonCodec[V] {
    override def decode(reader: BsonReader, decoderContext: DecoderContext): V =
      // get rethrows a failed decode, so the BSON read fails with that exception.
      stringLike.tryDecode(reader.readString()).get

    override def encode(writer: BsonWriter, value: V, encoderContext: EncoderContext): Unit =
      writer.writeString(stringLike.encode(value))

    override def getEncoderClass: Class[V] =
      classTag.runtimeClass.asInstanceOf[Class[V]]
  }

  def bsonCodecProvider[V](implicit stringLike: StringLike[V], classTag: ClassTag[V]): CodecProvider = {
    new CodecProvider {
      // One codec is built per provider and shared by every get call.
      private val codec = StringLike.codec[V]
      override def get[T](clazz: Class[T], registry: CodecRegistry): BsonCodec[T] = {
        // Matches the class or any subclass; null tells the registry this provider has no codec
        // for clazz.
        if (classTag.runtimeClass.isAssignableFrom(clazz)) {
          codec.asInstanceOf[BsonCodec[T]]
        } else { null }
      }
    }
  }
}

object StringLikeJsonSupport {

  implicit def circeCodec[V](implicit stringLike: StringLike[V]): Codec[V] = {
    val encoder = Encoder[String].contramap[V](stringLike.encode)
    // $COVERAGE-OFF$
    val decoder = Decoder[String].emap[V](stringLike.tryDecode(_).toEither.left.map(_.getMessage))
    Codec.from(decoder, encoder)
  }
}

object StringLinkSyntax {

  def tryDecode[A](str: String)(implicit stringLike: StringLike[A]): Try[A] = stringLike.tryDecode(str)

  implicit class StringLikeExtensions[A](a: A) {
    def encode(implicit stringLike: StringLike[A]): String = stringLike.encode(a)
  }

}
