/*
 * Checks the StringLike type class, which encodes a value as a string and decodes it back as a
 * Try. It covers each way of building an instance and how each keeps its decode failures. It also
 * covers value-list decoding for Colour, the BSON codec and provider and the circe codec built
 * from an instance, and the string form of ID.
 */
package uk.co.quarilix.mongodb

import io.circe.{Codec, Json}
import org.bson.codecs.configuration.CodecRegistries
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import uk.co.quarilix.mongodb.bson.*
import uk.co.quarilix.stringlike.*
import uk.co.quarilix.stringlike.StringLinkSyntax.*

import scala.util.{Failure, Success}

class StringLikeSpec extends AnyWordSpec with Matchers:

  "StringLike" should {
    "build from a Try, an Either, an Option and functions, keeping their failures" in {
      /**
       * Four builders share the same encode function but differ in how the decode function reports
       * failure.
       */
      val fromTry = StringLike.fromTry[Int](_.toString, s => scala.util.Try(s.toInt))
      val fromEither = StringLike.fromEither[Int](_.toString, s => s.toIntOption.toRight(s"bad $s"))
      val fromOption = StringLike.fromOption[Integer](_.toString, s => s.toIntOption.map(Integer.valueOf))
      val fromFunctions = StringLike.fromFunctions[Int](_.toString, _.toInt)
      // fromOption is left out because it decodes to a boxed Integer, not an Int.
      Seq(fromTry, fromEither, fromFunctions).map(_.tryDecode("7")) shouldBe Seq.fill(3)(Success(7))
      fromTry.encode(7) shouldBe "7"
      fromTry.tryDecode("x").isFailure shouldBe true
      // The Left message is kept as the failure's message.
      fromEither.tryDecode("x").failed.get.getMessage shouldBe "bad x"
      // A None decode is reported as "<input> is not a valid <type name>", using the type's simple
      // name.
      fromOption.tryDecode("x").failed.get.getMessage shouldBe "x is not a valid Integer"
      // The exception thrown by toInt becomes the failure.
      fromFunctions.tryDecode("x").isFailure shouldBe true
    }
    "decode the first of its values that encodes the same" in {
      // fromValues decodes by encoding each listed value and taking the first one whose string
      // matches, so "red" gives Red.
      summon[StringLike[Colour]].tryDecode("red") shouldBe Success(Colour.Red)
      // The syntax import provides a free tryDecode that finds the StringLike instance for the
      // named type.
      tryDecode[Colour]("pink").failed.get.getMessage shouldBe "pink is not a valid Colour"
      Colour.Green.encode shouldBe "green"
    }
    "serve a BSON codec through its provider, and a circe codec" in {
      /**
       * A registry built only from the provider can serve Colour.
       */
      val registry = CodecRegistries.fromProviders(StringLike.bsonCodecProvider[Colour])
      val doc = org.bson.BsonDocument()
      val writer = org.bson.BsonDocumentWriter(doc)
      // The codec writes a bare value, so a document must be started and a field name written
      // first.
      writer.writeStartDocument(); writer.writeName("c")
      registry.get(classOf[Colour]).encode(writer, Colour.Red, org.bson.codecs.EncoderContext.builder().build())
      writer.writeEndDocument()
      // The value is stored as a BSON string holding the encoded form.
      doc.getString("c").getValue shouldBe "red"
      val reader = org.bson.BsonDocumentReader(doc)
      // The reader is moved onto the field's value before the codec decodes it.
      reader.readStartDocument(); reader.readName()
      StringLike.codec[Colour].decode(reader, org.bson.codecs.DecoderContext.builder().build()) shouldBe Colour.Red
      val json = StringLikeJsonSupport.circeCodec[Colour]
      json(Colour.Green) shouldBe Json.fromString("green")
      // A decode failure keeps the StringLike message as the circe failure message.
      json.decodeJson(Json.fromString("blue")).left.map(_.message) shouldBe Left("blue is not a valid Colour")
    }
  }

  "ID" should {
    "make fresh ObjectId ids and round-trip as a string and as JSON" in {
      val id = ID()
      // A new ID is a fresh ObjectId rendered as 24 lowercase hex characters.
      id.id should fullyMatch regex "[0-9a-f]{24}"
      ID() should not be id
      // The id string decodes back to an equal ID, and so does its JSON form.
      summon[StringLike[ID]].tryDecode(id.id) shouldBe Success(id)
      summon[Codec[ID]].decodeJson(summon[Codec[ID]](id)) shouldBe Right(id)
    }
  }
