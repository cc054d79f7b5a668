/*
 * Checks the smaller model pieces. These are the URL check in MongoDatabaseFactory, the derived
 * and empty HasDateCreated and HasLastUpdated type classes, Upsertable, and the IsPersistable
 * constructors with their ops syntax. IsPersistable is built by hand from getter and setter
 * functions over a local Doc case class, whose id is a raw ObjectId.
 */
package uk.co.quarilix.mongodb

import org.bson.types.ObjectId
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import uk.co.quarilix.mongodb.dao.MongoDatabaseFactory
import uk.co.quarilix.mongodb.persistable.*

import java.time.Instant
import scala.concurrent.ExecutionContext.Implicits.global

class ModelSpec extends AnyWordSpec with Matchers:

  /**
   * Both timestamp fields take their None defaults, so setting and reading them can be observed.
   */
  val widget = Widget(None, "w", 1, 2L, 3.5, true, org.bson.types.Decimal128.parse("1"), Colour.Red, Nil)
  val t1 = Instant.ofEpochSecond(1)

  "MongoDatabaseFactory" should {
    "refuse a URL with no database" in {
      // A connection string that names no database is rejected when the factory is constructed.
      an[IllegalArgumentException] should be thrownBy MongoDatabaseFactory("localhost")
    }
  }

  "The timestamp type classes" should {
    "read and set the derived fields, and leave values alone when empty" in {
      val hasDateCreated = summon[HasDateCreated[Widget]]
      val hasLastUpdated = summon[HasLastUpdated[Widget]]
      hasDateCreated.setDateCreated(widget)(t1) shouldBe widget.copy(dateCreated = Some(t1))
      // updateLastUpdated returns a new value, and lastUpdated reads the stamp back from it.
      hasLastUpdated.lastUpdated(hasLastUpdated.updateLastUpdated(widget)(t1)) shouldBe Some(t1)
      // The derived instance reports the name of the case class field it stamps.
      hasLastUpdated.fieldName shouldBe Some("lastUpdated")
      // The empty instances do nothing: setting a date returns the value unchanged, and reading
      // gives None and no field name.
      HasDateCreated.empty[Widget].setDateCreated(widget)(t1) shouldBe widget
      HasLastUpdated.empty[Widget].lastUpdated(widget) shouldBe None
      HasLastUpdated.empty[Widget].fieldName shouldBe None
      // Upsertable keeps the value it was given as its zero.
      Upsertable(widget).zero shouldBe widget
    }
  }

  case class Doc(_id: Option[ObjectId], dateCreated: Option[Instant], lastUpdated: Option[Instant])

  "IsPersistable" should {
    val getId: Doc => Option[ObjectId] = _._id
    val setId: ObjectId => Doc => Doc = id => _.copy(_id = Some(id))
    val setCreated: Instant => Doc => Doc = t => _.copy(dateCreated = Some(t))
    val setUpdated: Instant => Doc => Doc = t => _.copy(lastUpdated = Some(t))
    val doc = Doc(None, None, None)
    "give only the fields each constructor was built with" in {
      // The six-function form is given id, dateCreated and lastUpdated functions, and each named
      // constructor below keeps only some of them.
      val all = IsPersistable[Doc](getId, setId, _.dateCreated, setCreated, _.lastUpdated, setUpdated)
      val created = IsPersistable.idAndDateCreated[Doc](getId, setId, _.dateCreated, setCreated)
      val updated = IsPersistable.idAndLastUpdated[Doc](getId, setId, _.lastUpdated, setUpdated)
      val idOnly = IsPersistable[Doc](getId, setId)
      // hasLastUpdated is true only for the two instances built with lastUpdated functions.
      Seq(all, created, updated, idOnly).map(_.hasLastUpdated) shouldBe Seq(true, false, true, false)
      // dateCreated is defined only for the instances built with dateCreated functions, even
      // though Doc has the field in all four cases.
      Seq(all, created, updated, idOnly).map(_.dateCreated(doc).isDefined) shouldBe Seq(true, true, false, false)
      // The accessor's set returns a copy of the document with just that field changed.
      all.lastUpdated(doc).get.set(t1) shouldBe Doc(None, None, Some(t1))
      all.dateCreated(doc).get.set(t1) shouldBe Doc(None, Some(t1), None)
      val id = ObjectId()
      import IsPersistable.ops.*
      // The ops syntax resolves the given instance, so doc.id uses the id-only functions here.
      given IsPersistable[Doc] = idOnly
      doc.id.get() shouldBe None
      doc.id.set(id).id.get() shouldBe Some(id)
      // IsUpsertable also keeps the value it was given as its zero.
      IsUpsertable(doc).zero shouldBe doc
      // The exception message is prefixed with "MongoDB write error: ".
      MongoDbWriteException("x").getMessage shouldBe "MongoDB write error: x"
    }
  }
