/*
 * Runs asynchronous DAO test suites against an embedded MongoDB server. `beforeAll` starts the
 * server once per suite and connects to its `test` database. For each test, `withFixture` clears
 * the named collection, inserts `initialData`, and builds a DAO over the repopulated database
 * using the subclass's `createDao`. `afterAll` closes the client and stops the server, so it
 * relies on `beforeAll` having set the shared fields.
 */
package uk.co.quarilix.mongodb.test

import org.apache.pekko.stream.scaladsl.{Sink, Source}
import com.mongodb.reactivestreams.client.{MongoCollection, MongoDatabase}
import com.typesafe.scalalogging.StrictLogging
import de.flapdoodle.embed.mongo.distribution.Version
import de.flapdoodle.embed.mongo.transitions.{Mongod, RunningMongodProcess}
import de.flapdoodle.reverse.StateID
import org.scalatest.{BeforeAndAfterAll, FutureOutcome}
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.FixtureAsyncWordSpec
import uk.co.quarilix.mongodb.bson.*
import uk.co.quarilix.mongodb.bson.BsonDocument.given
import uk.co.quarilix.mongodb.dao.Database.Database
import uk.co.quarilix.mongodb.dao.{MongoDatabaseFactory, MongoDbDao}

import java.io.Closeable
import java.time.Clock
import scala.concurrent.{Await, Future}
import scala.concurrent.duration.*
import scala.jdk.javaapi.CollectionConverters.asJava

abstract class MongoDbDaoBaseSpec[M, DAO <: MongoDbDao[M]](val collectionName: String)
    extends FixtureAsyncWordSpec
       with BeforeAndAfterAll
       with TestActorSystem
       with EventuallyListableInstances
       with StrictLogging
       with Matchers:

  /**
   * Set only in `beforeAll` and read by every fixture and by `afterAll`; null before `beforeAll`
   * runs.
   */
  private var eventualDb: Future[Database] = _
  private var closeable: Closeable = _

  /**
   * One clock is shared by the whole suite and passed to every `createDao` call, so time changes
   * made in one test carry into later tests.
   */
  val clock: MutableClock = MutableClock()
  override def beforeAll(): Unit =
    // Start an embedded MongoDB server and connect to its test database.
    val state = Mongod.instance()
      .transitions(Version.Main.V6_0)
      .walker()
      .initState(StateID.of(classOf[RunningMongodProcess]))
    val (eventualClient, _eventualDb) =
      MongoDatabaseFactory(s"mongodb://localhost:${state.current().getServerAddress().getPort()}/test")
    eventualDb = _eventualDb
    // Waits up to one minute for the client before closing it, and only then stops the mongod
    // process.
    closeable = () =>
      Await.result(eventualClient, 1.minute).close()
      state.close()

  case class DaoAndDatabaseProvider(dao: DAO, bsonCollection: Future[MongoCollection[BsonDocument]], collection: Future[MongoCollection[M]], eventualDatabase: Future[Database])

  def initialData(): Seq[BsonDocument] = Seq.empty

  type FixtureParam = DaoAndDatabaseProvider

  def withFixture(test: OneArgAsyncTest): FutureOutcome =
    val initialDataWithIds = initialData().map[BsonDocument] { doc =>
      // Documents without `_id` get a freshly generated `ID`, so each test starts from documents
      // that all carry ids.
      if doc.get("_id").isDefined then doc else doc.merge(BsonDocument(("_id", ID())))
    }
    // Empty the collection, insert the initial data and emit every stored document.
    val populatedDbSource = for {
      db <- Source.future(eventualDb)
      collection = db.getCollection(collectionName, classOf[org.bson.BsonDocument])
      deleteResult <- Source.fromPublisher(collection.deleteMany(org.bson.BsonDocument()))
      insertCount <- {
        // With no initial data, the insert call is skipped and a count of zero is emitted, so the
        // stream still reaches `find`.
        if initialDataWithIds.isEmpty then
          Source.single(0)
        else
          Source.fromPublisher(collection.insertMany(asJava(initialDataWithIds.map(_.asJava))))
            .map(_.getInsertedIds.entrySet().size())
      }
      insertedDocuments <- Source.fromPublisher(collection.find())
    } yield {
      logger.info(s"Removed ${deleteResult.getDeletedCount} document(s)")
      logger.info(s"Inserted ${insertCount} document(s)")
      insertedDocuments
    }
    val eventualPopulatedDb =
      // The returned future completes only after deletion, insertion and logging of every stored
      // document, so the DAO never sees a half-populated collection; a failure in any step fails
      // it.
      populatedDbSource.runForeach(doc => logger.info(s"Created document $doc")).flatMap(_ => eventualDb)
    val dao = createDao(eventualPopulatedDb, clock)
    val param =
      DaoAndDatabaseProvider(
        dao = dao,
        bsonCollection = dao.bsonCollection().runWith(Sink.head),
        collection = dao.collection().runWith(Sink.head),
        eventualDatabase = eventualPopulatedDb
      )
    withFixture(test.toNoArgAsyncTest(param))

  /**
   * Called once per test with a database future that resolves only after the collection is
   * repopulated.
   */
  def createDao(eventualDatabase: Future[MongoDatabase], clock: Clock): DAO
  override def afterAll(): Unit =
    closeable.close()
    super.afterAll()
