/*
 * Checks the BsonDocument model. It covers field editing, the deep merge in which the receiver
 * wins, conversion to and from the driver's org.bson values, and a binary encode/decode round trip
 * through BsonValue.codecRegistry.
 */
package uk.co.quarilix.mongodb

import org.bson.codecs.{DecoderContext, EncoderContext}
import org.bson.io.BasicOutputBuffer
import org.bson.{BsonBinaryReader, BsonBinaryWriter}
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import uk.co.quarilix.mongodb.bson.*
import uk.co.quarilix.mongodb.bson.BsonDocument.~>

import java.nio.ByteBuffer
import java.time.Instant

class BsonDocumentSpec extends AnyWordSpec with Matchers:

  "A BsonDocument" should {
    "add, remove and get fields" in {
      /**
       * ~> pairs a key with a plain Scala value converted to its BSON type, so 1 becomes BsonInt32
       * and "x" becomes BsonString.
       */
      val doc = BsonDocument("a" ~> 1) + ("b" ~> "x")
      doc.get("b") shouldBe Some(BsonString("x"))
      (doc - "a").fields shouldBe Map("b" -> BsonString("x"))
      doc.get("c") shouldBe None
    }
    "merge deeply, its own values winning" in {
      val base = BsonDocument("x" -> BsonDocument("p" ~> 1, "q" ~> 2), "y" ~> 1, "z" -> BsonArray(Seq(BsonInt32(1))))
      val top = BsonDocument("x" -> BsonDocument("q" ~> 3), "z" ~> 2)
      // x is present in both as a document, so it merges to p 1 from base and q 3 from top. y
      // comes only from base. For z the array and the Int32 are not both documents, so top's 2
      // wins outright.
      top.merge(base) shouldBe BsonDocument("x" -> BsonDocument("p" ~> 1, "q" ~> 3), "y" ~> 1, "z" ~> 2)
      // Merging with a value that is not a document leaves the receiver unchanged.
      top.merge(BsonInt32(1)) shouldBe top
    }
    "convert to and from the driver's values" in {
      /**
       * Covers every value kind the conversion must map, including a nested array and a nested
       * document.
       */
      val doc = BsonDocument("s" ~> "s", "i" ~> 1, "l" ~> 2L, "d" ~> 1.5, "b" ~> true, "n" -> BsonNull,
        "t" ~> Instant.ofEpochMilli(5), "o" ~> ID(), "a" ~> Seq(1, 2), "m" -> BsonDocument("k" ~> "v"))
      BsonValue(doc.asJava) shouldBe doc
      // A driver value kind with no model equivalent, here a symbol, throws instead of being
      // mapped.
      an[UnsupportedOperationException] should be thrownBy BsonValue(org.bson.BsonSymbol("x"))
    }
    "encode and decode through the codec registry" in {
      val doc = BsonDocument("a" ~> 1, "b" -> BsonDocument("c" ~> "d"))
      val out = BasicOutputBuffer()
      /**
       * The registry serves a codec for the model's BsonDocument class itself.
       */
      val codec = BsonValue.codecRegistry.get(classOf[BsonDocument])
      codec.encode(BsonBinaryWriter(out), doc, EncoderContext.builder().build())
      /**
       * Decoding reads the very bytes just encoded, so equality shows that nothing is lost in
       * binary form.
       */
      val reader = BsonBinaryReader(ByteBuffer.wrap(out.toByteArray))
      codec.decode(reader, DecoderContext.builder().build()) shouldBe doc
    }
  }
