/*
 * Runs ItemDao against a seeded items collection through the MongoDbDaoBaseSpec fixture. The
 * fixture supplies f.dao, the typed and raw collections, and a settable clock. Each test sets the
 * clock before writing, so the dateCreated and lastUpdated stamps can be checked exactly. The
 * tests cover store, the find variants with default and explicit sorts, update, raw Update
 * operators, upsert, removal counts and the unique index. A second spec then checks that the
 * fixture's actor system terminates after a run.
 */
package uk.co.quarilix.mongodb

import com.mongodb.MongoWriteException
import org.apache.pekko.actor.ActorSystem
import org.scalatest.Args
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import uk.co.quarilix.mongodb.bson.*
import uk.co.quarilix.mongodb.bson.BsonDocument.~>
import uk.co.quarilix.mongodb.dao.*
import uk.co.quarilix.mongodb.persistable.*
import uk.co.quarilix.mongodb.test.MongoDbDaoBaseSpec

import java.time.{Clock, Instant}
import scala.concurrent.{ExecutionContext, Future}

/**
 * Both timestamps default to None, so callers can leave the stamping to the DAO.
 */
case class Item(_id: Option[ID], name: String, rank: Int, dateCreated: Option[Instant] = None, lastUpdated: Option[Instant] = None)

object Item:
  given Persistable[Item] = Persistable.derived
  given HasDateCreated[Item] = HasDateCreated.derived
  given HasLastUpdated[Item] = HasLastUpdated.derived
  /**
   * The zero value is the base that the changes function receives when an upsert matches nothing.
   */
  given Upsertable[Item] = Upsertable(Item(None, "", 0))

class ItemDao(database: Future[Database.Database], clock: Clock)(using ExecutionContext, ActorSystem)
  extends MongoDbDao[Item](database, clock, "items"):
  /**
   * The unique index on name makes a second item named "a" fail to store.
   */
  override val indicies: Seq[Index[Item]] = Seq(index.on("name").unique.named("name_unique"))
  /**
   * Queries given no sort use highest rank first.
   */
  override val defaultSort: Option[Sort] = Some(Sort(Map("rank" -> SortType.Descending)))

class ItemDaoSpec extends MongoDbDaoBaseSpec[Item, ItemDao]("items"):

  val seededId: ID = ID()
  val t1: Instant = Instant.ofEpochSecond(100)
  val t2: Instant = Instant.ofEpochSecond(200)

  /**
   * Only item "a" has a fixed id and a dateCreated. The other two have no _id field in the seed,
   * yet the raw check below still finds three _id values.
   */
  override def initialData(): Seq[BsonDocument] = Seq(
    BsonDocument("_id" ~> seededId, "name" ~> "a", "rank" ~> 1, "dateCreated" ~> t1),
    BsonDocument("name" ~> "b", "rank" ~> 2),
    BsonDocument("name" ~> "c", "rank" ~> 3)
  )

  override def createDao(eventualDatabase: Future[Database.Database], clock: Clock): ItemDao =
    ItemDao(eventualDatabase, clock)

  def named(name: String): Query = Query(BsonDocument("name" ~> name))
  def names(items: Seq[Item]): Seq[String] = items.map(_.name)

  "store" should {
    "insert a value without an id under a new id, stamped from the clock" in { f =>
      // The clock is set before storing, so the new item gets t1 as both dateCreated and
      // lastUpdated.
      clock.updateTime(t1)
      for {
        stored <- f.dao.store(Item(None, "d", 4)).single
        found <- f.dao.findById(stored._id.get).single
      } yield {
        stored shouldBe Item(stored._id, "d", 4, Some(t1), Some(t1))
        found shouldBe stored
      }
    }
    "replace a value with an id and give it a new lastUpdated" in { f =>
      clock.updateTime(t2)
      for {
        // Storing with an existing id replaces that document. The dateCreated t1 passed in is
        // kept, while lastUpdated takes the clock time t2.
        stored <- f.dao.store(Item(Some(seededId), "z", 9, Some(t1))).single
        // Uses many instead of single to show that the replace left exactly one document with that
        // id.
        found <- f.dao.findById(seededId).many
      } yield {
        stored shouldBe Item(Some(seededId), "z", 9, Some(t1), Some(t2))
        found shouldBe Seq(stored)
      }
    }
  }

  "find" should {
    "sort by the default sort unless given one, and keep to maxValues" in { f =>
      val byRank = Some(Sort(Map("rank" -> SortType.Ascending)))
      for {
        // The default sort is rank descending: c at 3, b at 2, a at 1.
        all <- f.dao.findAll().many
        // An explicit ascending sort with a limit of 2 gives the two lowest ranks, a and b.
        firstTwo <- f.dao.findAll(byRank, 2).many
        where <- f.dao.findWhere(named("a") || named("c"), byRank).many
        // findOne with no sort also uses the default sort, so it gives c, the highest rank.
        one <- f.dao.findOne(Query.all).single
        // maybe turns an empty result for an unknown id into None instead of a failure.
        none <- f.dao.findById(ID()).maybe
      } yield {
        names(all) shouldBe Seq("c", "b", "a")
        names(firstTwo) shouldBe Seq("a", "b")
        names(where) shouldBe Seq("a", "c")
        one.name shouldBe "c"
        none shouldBe None
      }
    }
  }

  "update" should {
    "change and store each match" in { f =>
      clock.updateTime(t2)
      for {
        // Ranks become a 10 and b 20. The returned items follow the default sort, so b comes
        // before a.
        updated <- f.dao.update(named("a") || named("b"), i => i.copy(rank = i.rank * 10)).many
        all <- f.dao.findAll().many
      } yield {
        updated.map(i => (i.name, i.rank, i.lastUpdated)) shouldBe Seq(("b", 20, Some(t2)), ("a", 10, Some(t2)))
        // After the update the descending order is b at 20, a at 10, c at 3.
        names(all) shouldBe Seq("b", "a", "c")
      }
    }
  }

  "an Update" should {
    "set the fields of the matching documents only" in { f =>
      // && joins the two $set operators into one update, one for a typed value and one for a whole
      // document of fields.
      val update = Update.$set[Int]("rank", 50) && Update.$set(BsonDocument("lastUpdated" ~> t2))
      for {
        _ <- f.collection.flatMap(_.updateMany(named("a") || named("b"), update).single)
        all <- f.dao.findAll().many
      } yield all.map(i => (i.name, i.rank, i.lastUpdated)).toSet shouldBe
        Set(("a", 50, Some(t2)), ("b", 50, Some(t2)), ("c", 3, None))
    }
  }

  "upsert" should {
    "update the matches, or insert changes(zero) when none match" in { f =>
      clock.updateTime(t2)
      for {
        // a matches, so only its rank changes and it keeps the seeded id.
        updated <- f.dao.upsert(named("a"), _.copy(rank = 7)).many
        // Nothing is named e, so the changes run on the Upsertable zero Item(None, "", 0). That
        // gives e with rank 5, inserted with a dateCreated of t2 from the clock.
        inserted <- f.dao.upsert(named("e"), _.copy(name = "e", rank = 5)).many
        all <- f.dao.findAll().many
      } yield {
        updated.map(i => (i._id, i.rank)) shouldBe Seq((Some(seededId), 7))
        inserted.map(i => (i.name, i.rank, i.dateCreated)) shouldBe Seq(("e", 5, Some(t2)))
        // Descending rank gives a 7, e 5, c 3, b 2.
        names(all) shouldBe Seq("a", "e", "c", "b")
      }
    }
  }

  "remove" should {
    "give the number of documents deleted" in { f =>
      for {
        // Three seeded items: the removals by id and by one match each delete 1, removeWhere
        // deletes the last 1, and removing the already deleted id deletes 0.
        byId <- f.dao.removeById(seededId).single
        one <- f.dao.removeOne(Query.all).single
        where <- f.dao.removeWhere(Query.all).single
        missing <- f.dao.removeById(seededId).single
      } yield (byId, one, where, missing) shouldBe (1L, 1L, 1L, 0L)
    }
  }

  "indices" should {
    "exist before first use and refuse a duplicate" in { f =>
      for {
        indexNames <- f.bsonCollection.flatMap(_.listIndexes(classOf[org.bson.Document]).many)
        // Item "a" is already seeded, so the unique name index rejects this insert with a
        // MongoWriteException.
        duplicate <- f.dao.store(Item(None, "a", 5)).single.failed
      } yield {
        indexNames.map(_.getString("name")) should contain("name_unique")
        duplicate shouldBe a[MongoWriteException]
      }
    }
  }

  "the raw collections" should {
    "see the seeded data" in { f =>
      for {
        // The raw collection yields BsonDocuments and the typed one yields Items, both reading the
        // same three seeded documents.
        raw <- f.bsonCollection.flatMap(_.find().many)
        typed <- f.collection.flatMap(_.find().many)
      } yield {
        raw.flatMap(_.get("_id")).size shouldBe 3
        typed.map(_.name).toSet shouldBe Set("a", "b", "c")
      }
    }
  }

/**
 * Runs a single test of a fresh ItemDaoSpec and then checks that its actor system has already
 * terminated.
 */
class TestKitSpec extends AnyWordSpec with Matchers:
  "MongoDbDaoBaseSpec" should {
    "terminate its actor system once its tests have run" in {
      val spec = ItemDaoSpec()
      spec.run(Some("the raw collections should see the seeded data"), Args(_ => ())).waitUntilCompleted()
      spec.actorSystem.whenTerminated.isCompleted shouldBe true
    }
  }
