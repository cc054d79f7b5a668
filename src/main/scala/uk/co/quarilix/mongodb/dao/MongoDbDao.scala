/*
 * Exposes a MongoDB collection of V as Pekko Streams sources for storing, finding, updating,
 * upserting and deleting values. Construction starts the `ready` future, which waits for the
 * database and creates the configured indexes. Every operation goes through `collection()`, so
 * nothing touches the collection before `ready` completes. Values are turned into BSON documents
 * and back by a codec built on the `Persistable` instance. Writes stamp creation and last-updated
 * times from the injected clock.
 */
package uk.co.quarilix.mongodb.dao

import org.apache.pekko.NotUsed
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.scaladsl.{Keep, Sink, Source}
import com.mongodb.MongoClientSettings
import com.mongodb.reactivestreams.client.*
import org.bson.codecs.configuration.{CodecRegistries, CodecRegistry}
import org.bson.codecs.{Codec, DecoderContext, EncoderContext}
import org.bson.{BsonReader, BsonWriter}
import uk.co.quarilix.mongodb.bson.{BsonDocument, BsonValue, ID}
import uk.co.quarilix.mongodb.bson.BsonDocument.given
import uk.co.quarilix.mongodb.persistable.*

import java.time.{Clock, Instant}
import scala.concurrent.{ExecutionContext, Future}
import scala.language.implicitConversions
import scala.reflect.ClassTag

/** The base class for all DAOs.
  * @tparam V
  *   The class being DAO'd.
  */
abstract class MongoDbDao[V: ClassTag](
    private val eventualDatabase: Future[Database.Database],
    private val clock: Clock,
    private val collectionName: String)(
    using
    ec: ExecutionContext,
    actorSystem: ActorSystem,
    persistable: Persistable[V],
    hasDateCreated: HasDateCreated[V] = HasDateCreated.empty[V],
    hasLastUpdated: HasLastUpdated[V] = HasLastUpdated.empty[V])
    extends MongoDSL[V]:

  /** A reference to the DSL.
    */
  val dsl: MongoDSL[V] = this

  /** The list of indicies to be created on this collection.
    */
  val indicies: Seq[Index[V]] = Seq.empty

  /** Any default sort order when querying the database. The default is by no specific ordering.
    */
  val defaultSort: Option[Sort] = None

  private type SourceV = Source[V, NotUsed]
  private type SourceLong = Source[Long, NotUsed]

  /**
   * Completes with the database only after every index creation has finished. If the database or
   * any index fails, `ready` fails, and so does every source built from `collection()` or
   * `bsonCollection()`.
   */
  private val ready: Future[MongoDatabase] =
    def createIndicies(collection: MongoCollection[BsonDocument]): Source[String, NotUsed] =
      Source[Index[V]](indicies).flatMap(index =>
        Source.fromPublisher(collection.createIndex(index.asBson, index.asOptions))
      )
    for {
      db <- eventualDatabase
      collection = db.getCollection(collectionName, classOf[BsonDocument])
      _ <- createIndicies(collection).runWith(Sink.seq[String])
    } yield db

  /**
   * Decoding first reads a plain BsonDocument and then converts it. Calling `get` means a document
   * that cannot be converted raises an error while the stream is reading.
   */
  val documentCodec: Codec[V] = new Codec[V]:

    override def decode(reader: BsonReader, decoderContext: DecoderContext): V =
      persistable.readDocument(BsonValue.documentCodec.decode(reader, decoderContext)).get

    override def encode(writer: BsonWriter, value: V, encoderContext: EncoderContext): Unit =
      BsonValue.documentCodec.encode(writer, persistable.writeDocument(value), encoderContext)

    override def getEncoderClass: Class[V] = summon[ClassTag[V]].runtimeClass.asInstanceOf[Class[V]]

  /**
   * Lists this DAO's codec ahead of the driver defaults, so values of V are encoded by
   * `documentCodec` and all other types fall back to the default codecs.
   */
  val codecRegistry: CodecRegistry =
    CodecRegistries.fromRegistries(CodecRegistries.fromCodecs(documentCodec), MongoClientSettings.getDefaultCodecRegistry)

  /** A [[org.apache.pekko.stream.scaladsl.Source]] of the mongodb collection that this DAO uses.
    */
  def collection(): Source[MongoCollection[V], NotUsed] =
    // A single-element source that waits on `ready`; the last `withCodecRegistry` call sets the
    // registry that is in effect.
    Source.future(
      ready.map(
        _.getCollection(collectionName, summon[ClassTag[V]].runtimeClass.asInstanceOf[Class[V]])
          .withCodecRegistry(BsonValue.codecRegistry)
          .withCodecRegistry(codecRegistry)
      )
    )

  /** A [[org.apache.pekko.stream.scaladsl.Source]] of the raw mongodb collection that this DAO uses for tasks such
    * as migration.
    */
  def bsonCollection(): Source[MongoCollection[BsonDocument], NotUsed] =
    Source.future(
      ready.map(
        _.getCollection(collectionName, classOf[BsonDocument]).withCodecRegistry(BsonValue.codecRegistry)
      )
    )

  /**
   * The fresh ID is applied only if v has none, and an existing creation date is kept. The emitted
   * value is the stamped copy that was sent to insertOne, not a re-read from the database.
   */
  private def insert(v: V, now: Instant): SourceV =
    val id: ID = ID()
    val valueToInsert: V = updateId(id)(updateLastUpdated(now)(updateDateCreated(now)(v)))
    for {
      c <- collection()
      _ <- Source.fromPublisher(c.insertOne(valueToInsert))
    } yield valueToInsert

  /**
   * Matches on the value's existing `_id` and emits the replacement whatever the driver reports
   * about how many documents matched.
   */
  private def replace(v: V, now: Instant): SourceV =
    val replacement: V = updateLastUpdated(now)(v)
    val id: ID = persistable._id(v).get

    for {
      c <- collection()
      _ <- Source.fromPublisher(c.replaceOne(idQuery(id), replacement))
    } yield replacement

  /**
   * One clock reading serves the whole write, so a new document gets the same creation and
   * last-updated time.
   */
  def store(v: V): SourceV =
    val now: Instant = clock.instant
    persistable._id(v) match
      case Some(_) => replace(v, now)
      case None    => insert(v, now)

  private def updateId(id: ID)(value: V): V =
    persistable._id(value) match
      case Some(_) => value
      case None    => persistable.withId(value)(id)

  private def updateDateCreated(dateCreated: Instant)(value: V): V =
    hasDateCreated.dateCreated(value) match
      case Some(_) => value
      case None    => hasDateCreated.setDateCreated(value)(dateCreated)

  private def updateLastUpdated(lastUpdated: Instant)(value: V): V =
    hasLastUpdated.updateLastUpdated(value)(lastUpdated)

  def update(filter: Query, changes: V => V, sort: Option[Sort] = None): SourceV =
    update(filter, changes, sort, clock.instant)

  /**
   * `compose` means the last-updated stamp is applied first and `changes` second. Each matching
   * document is then changed and stored in turn, and because it has an `_id`, `store` replaces it.
   */
  private def update(filter: Query, changes: V => V, sort: Option[Sort], now: Instant): SourceV =
    val allChanges: V => V = changes.compose(updateLastUpdated(now))
    findWhere(filter, sort).flatMapConcat { value =>
      val newValue: V = allChanges(value)
      store(newValue)
    }

  def upsert(filter: Query, changes: V => V, sort: Option[Sort] = None)(using Upsertable[V]): SourceV =
    val now: Instant = clock.instant
    val zero: V = summon[Upsertable[V]].zero
    // The lazy source means the insert is not built unless it is needed. With `orElseMat`, it runs
    // only when the update stream completes without emitting anything, which happens when no
    // document matched.
    val insertSource: Source[V, Future[NotUsed]] = Source.lazySource(() => insert(changes(zero), now))
    update(filter, changes, sort, now).orElseMat(insertSource)(Keep.left)

  def findById(id: ID): SourceV =
    findOne(idQuery(id))

  private def idQuery(id: ID): Query =
    // Builds the filter `{_id: {$eq: id}}`.
    Query(BsonDocument("_id" -> BsonDocument("$eq" -> id)))

  private def resolveSort(sort: Option[Sort]): Option[Sort] =
    sort.orElse(defaultSort)

  def findOne(filter: Query, sort: Option[Sort] = None): SourceV = findWhere(filter, sort, 1)

  def findWhere(filter: Query, sort: Option[Sort] = None, maxValues: Int = Int.MaxValue): SourceV =
    def maybeSorted(findPublisher: FindPublisher[V]): FindPublisher[V] =
      // The fold applies the sort only when one resolves: an explicit sort wins over
      // `defaultSort`, and with neither the publisher is left unsorted.
      resolveSort(sort).foldLeft(findPublisher)(_.sort(_))
    val neverEndingSource: Source[V, NotUsed] = for {
      c <- collection()
      value <- Source.fromPublisher(maybeSorted(c.find(filter)))
    } yield value
    // `take` caps the number of results; with 1, as `findOne` uses, the stream stops after the
    // first match.
    neverEndingSource.take(maxValues)

  def findAll(sort: Option[Sort] = None, maxValues: Int = Int.MaxValue): SourceV =
    findWhere(Query.all, sort, maxValues)

  /**
   * Emits one element, the number of documents deleted, which is 0 when nothing matched.
   */
  def removeWhere(filter: Query): SourceLong =
    for {
      c <- collection()
      result <- Source.fromPublisher(c.deleteMany(filter))
    } yield result.getDeletedCount

  /**
   * Deletes at most one matching document, so the emitted count is 0 or 1.
   */
  def removeOne(filter: Query): SourceLong =
    for {
      c <- collection()
      result <- Source.fromPublisher(c.deleteOne(filter))
    } yield result.getDeletedCount

  def removeById(id: ID): SourceLong = removeOne(idQuery(id))
