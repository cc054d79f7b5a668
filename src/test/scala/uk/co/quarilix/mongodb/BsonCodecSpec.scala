/*
 * Checks the derived BSON codecs against the test model in TestModel. A Widget holding one value
 * of each supported field type is written to a BsonDocument and read back, both directly and
 * through the driver's value form. The Persistable id accessors are also checked. The spec then
 * covers read failures, the className tagging of the sealed Shape hierarchy, and the Map and
 * Option readers and writers.
 */
package uk.co.quarilix.mongodb

import org.bson.types.Decimal128
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import uk.co.quarilix.mongodb.bson.*
import uk.co.quarilix.mongodb.persistable.Persistable

import java.time.Instant

class BsonCodecSpec extends AnyWordSpec with Matchers:

  /**
   * The id and dateCreated are set and lastUpdated is None, so a single round trip covers both a
   * present and an absent optional field.
   */
  val widget = Widget(Some(ID()), "w", 1, 2L, 3.5, true, Decimal128.parse("9.99"), Colour.Green, Seq("a", "b"),
    Some(Instant.ofEpochMilli(1000)), None)
  val persistable = summon[Persistable[Widget]]

  "A derived Persistable" should {
    "write every field type and read it back" in {
      val doc = persistable.writeDocument(widget)
      // The ID's hex string is stored as a real ObjectId under _id, not as a string.
      doc.get("_id") shouldBe Some(BsonObjectId(org.bson.types.ObjectId(widget._id.get.id)))
      // Colour goes through its StringLike encoding, so Green is stored as "green".
      doc.get("colour") shouldBe Some(BsonString("green"))
      // An absent Option is written as an explicit BsonNull, not dropped from the document.
      doc.get("lastUpdated") shouldBe Some(BsonNull)
      persistable.readDocument(doc).get shouldBe widget
      // asJava followed by BsonValue(...) passes the document through the driver's own types, so
      // this checks that path as well as the direct one.
      persistable.read(BsonValue(doc.asJava)).get shouldBe widget
    }
    "give and set the id" in {
      val id = ID()
      persistable._id(widget) shouldBe widget._id
      // withId takes the value first and the id second, and replaces a None id.
      persistable._id(persistable.withId(widget.copy(_id = None))(id)) shouldBe Some(id)
    }
    "fail on a wrong type, a bad StringLike value or a non-document" in {
      val doc = persistable.writeDocument(widget)
      // Adding a field with an existing name replaces it, so count becomes a string where an Int
      // is expected.
      persistable.readDocument(doc + ("count" -> BsonString("1"))).failed.get.getMessage should include("cannot be read from type")
      persistable.readDocument(doc + ("colour" -> BsonString("blue"))).failed.get.getMessage shouldBe "blue is not a valid Colour"
      // A string sequence holding an Int32 element fails as a whole instead of skipping that
      // element.
      persistable.readDocument(doc + ("tags" -> BsonArray(Seq(BsonInt32(1))))).isFailure shouldBe true
      persistable.read(BsonString("x")).isFailure shouldBe true
    }
  }

  "A sealed trait codec" should {
    val codec = summon[BsonDocumentCodec[Shape]]
    "tag each subtype with className and read it back" in {
      val circle = codec.writeDocument(Circle(2))
      // The case class fields come first and the className discriminator is appended after them.
      circle shouldBe BsonDocument("radius" -> BsonInt32(2), "className" -> BsonString("Circle"))
      codec.readDocument(circle).get shouldBe Circle(2)
      // A case object with no fields still round-trips, because the className alone is enough to
      // pick it.
      codec.readDocument(codec.writeDocument(Dot)).get shouldBe Dot
    }
    "fail without a valid className" in {
      codec.readDocument(BsonDocument("radius" -> BsonInt32(2))).failed.get.getMessage shouldBe "Cannot find a discriminator field"
      codec.readDocument(BsonDocument("className" -> BsonString("Square"))).failed.get.getMessage shouldBe "Square is not a valid Shape"
      // A className that is present but not a string also fails.
      codec.readDocument(BsonDocument("className" -> BsonInt32(1))).isFailure shouldBe true
    }
  }

  "The readers and writers" should {
    "write a Map as a document, and read Option from null or a value" in {
      // Each map key becomes a field name of the written document.
      summon[BsonWriter[Map[String, BsonInt32]]].write(Map("k" -> BsonInt32(1))) shouldBe BsonDocument("k" -> BsonInt32(1))
      // An Option reader takes BsonNull as None and any other value through the inner Int reader.
      summon[BsonReader[Option[Int]]].read(BsonNull).get shouldBe None
      summon[BsonReader[Option[Int]]].read(BsonInt32(3)).get shouldBe Some(3)
    }
  }
