/*
 * Base for async ScalaTest specs of a MongoDbDao: each test receives a DAO built by the subclass's
 * createDao and the database future it uses. Documents from initialData are inserted into
 * collectionName before either is handed over, and a shared MutableClock lets tests control the
 * time the DAO reads.
 */
package uk.co.quarilix.mongodb

import de.flapdoodle.embed.mongo.distribution.Version
import de.flapdoodle.embed.mongo.transitions.{Mongod, RunningMongodProcess}
import de.flapdoodle.reverse.StateID
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.FixtureAsyncWordSpec
import org.scalatest.FutureOutcome
import reactivemongo.api.bson.BSONDocument
import reactivemongo.api.DB

import java.time.{Clock, Instant, ZoneId}
import scala.concurrent.Future

abstract class MongoDbDaoBaseSpec[M, DAO <: MongoDbDao[M]](val collectionName: String)
    extends FixtureAsyncWordSpec
    with Matchers {

  case class DaoAndDatabaseProvider(dao: DAO, eventualDatabase: Future[DB])

  override type FixtureParam = DaoAndDatabaseProvider

  def initialData(): Seq[BSONDocument] = Seq.empty[BSONDocument]

  // Runs each test against a freshly started embedded mongod, stopped once the test completes.
  override def withFixture(test: OneArgAsyncTest): FutureOutcome = {
    val state = Mongod.instance
      .transitions(Version.Main.V6_0)
      .walker()
      .initState(StateID.of(classOf[RunningMongodProcess]))
    val (_, eventualDb) =
      // The URI targets the port the embedded process actually bound; the factory's first tuple
      // element is discarded.
      MongoDatabaseFactory(s"mongodb://localhost:${state.current.getServerAddress.getPort}/test")
    val initialDocs = initialData()
    // With no seed documents the insert is skipped and the unseeded future is passed on.
    val eventualPopulatedDb = if (initialDocs.nonEmpty) {
      for {
        db         <- eventualDb
        collection = db.collection(collectionName)
        _          <- collection.insert.many(initialDocs)
      } yield {
        db
      }
    } else {
      eventualDb
    }
    // DAO and fixture share one populated future, so DAO calls wait for seeding; the process
    // closes whether the test passes or fails.
    withFixture(test.toNoArgAsyncTest(DaoAndDatabaseProvider(createDao(eventualPopulatedDb, clock), eventualPopulatedDb)))
      .onCompletedThen(_ => state.close())
  }

  def createDao(eventualDatabase: Future[DB], clock: Clock): DAO

  class MutableClock(private val zone: ZoneId = ZoneId.systemDefault(), private var now: Instant = Instant.EPOCH)
      extends Clock {
    def updateTime(instant: Instant): Unit                   = now = instant
    override def getZone: ZoneId                             = zone
    /**
     * The copy keeps the current instant but later updateTime calls on this clock don't reach it.
     */
    override def withZone(zone: ZoneId): Clock               = new MutableClock(zone, now)
    override def instant(): Instant                          = now
  }

  /**
   * Starts at the epoch and is never reset between tests, so a time set by updateTime persists.
   */
  val clock = new MutableClock()
}
