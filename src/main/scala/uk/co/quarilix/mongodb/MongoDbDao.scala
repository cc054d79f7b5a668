package uk.co.quarilix.mongodb

import java.time.{Clock, Instant}

import akka.NotUsed
import akka.actor.ActorSystem
import akka.stream.scaladsl.{Keep, Source}
import org.bson.codecs.configuration.{CodecRegistries, CodecRegistry}
import org.bson.conversions.Bson
import org.bson.types.ObjectId
import org.mongodb.scala.model.Filters._
import org.mongodb.scala.model.{IndexOptions ⇒ JavaIndexOptions}
import org.mongodb.scala.{FindObservable, MongoClient, MongoCollection, MongoDatabase, Observable, SingleObservable}

import scala.concurrent.{ExecutionContext, Future}
import scala.reflect.ClassTag

/**
  * An object that can be used to perform common MongoDb operations on a collection of case classes.
  * @param eventualDatabase A future of  [[MongoDatabase]] that will be used to get the MongoDB collection.
  * @param clock A clock used to set the creation and last updated times of saved values.
  * @param collectionName The name of the MongoDB collection.
  * @param ec An [[ExecutionContext]] used to process the various [[Future]]s.
  * @tparam V The type of case class that is being manipulated.
  */
abstract class MongoDbDao[V: ClassTag](
  val eventualDatabase: Future[MongoDatabase],
  val clock: Clock,
  val collectionName: String)(implicit ec: ExecutionContext, isPersistable: IsPersistable[V], actorSystem: ActorSystem) {

  type Index = (Bson, JavaIndexOptions)

  implicit class IndexWithOptions(index: Bson) {
    def indexOptions(optionsBuilder: JavaIndexOptions ⇒ JavaIndexOptions): Index = {
      // Each index starts from fresh default options, which the builder then adjusts.
      index -> optionsBuilder(JavaIndexOptions())
    }
  }

  def indicies(): Seq[Index] = Seq.empty

  /**
    * Get the codec registries used for this collection.
    */
  def codecRegistries(): Seq[CodecRegistry]

  /**
   * Lazy, so the collection is built and its indices created once, on first use, and the result is
   * cached. If any index creation fails, the cached future stays failed and every later operation
   * fails with it.
   */
  lazy val eventualCollection: Future[MongoCollection[V]] = {
    // The default registry comes first, so for a class it already has a codec for, it wins over
    // the registries from codecRegistries().
    val codecRegistry: CodecRegistry = CodecRegistries.fromRegistries(
      MongoClient.DEFAULT_CODEC_REGISTRY,
      CodecRegistries.fromRegistries(codecRegistries(): _*)
    )
    val empty: Future[MongoCollection[V]] = eventualDatabase.map(_.getCollection[V](collectionName).withCodecRegistry(codecRegistry))
    // Indices are created one after another. The collection is only handed out once all of them
    // exist.
    indicies().foldLeft(empty) {
      case (obvAcc, indexAndOptions) ⇒
        obvAcc.flatMap { acc ⇒
          val obvStr: SingleObservable[String] = acc.createIndex(indexAndOptions._1, indexAndOptions._2)
          obvStr.toFuture().map(_ ⇒ acc)
        }
    }
  }

  import IsPersistable.ops._

  /**
    * Create an Akka [[Source]] from an observable derived from the MongoDB collection.
    * @param block A function that takes the MongoDB collection and returns an [[Observable]].
    * @tparam W The type of elements that will be streamed by the source.
    * @return An Akka [[Source]] that will stream values from the observable.
    */
  def sourceOf[W](block: MongoCollection[V] ⇒ Observable[W]): Source[W, NotUsed] = {
    // The stream waits for the collection future and fails if that future failed.
    Source.futureSource {
      eventualCollection.map(collection ⇒ Source.fromPublisher(block(collection)))
    }.mapMaterializedValue(_ ⇒ NotUsed)
  }

  private def insert(v: V, now: Instant): Source[V, NotUsed] = {
    sourceOf[V] { collection ⇒
      // compose applies right to left: dateCreated is set first, then lastUpdated, then the ID.
      // The ID and creation time are only filled in when empty, so values set by the caller (for
      // example by the upsert changes) are kept. lastUpdated is always replaced by now.
      val valueToInsert: V = (updateId(new ObjectId()) compose updateLastUpdated(now) compose updateDateCreated(now)) (v)
      collection.insertOne(valueToInsert).map(_ ⇒ valueToInsert)
    }
  }

  def updateId(id: ObjectId): V ⇒ V =
    // The ID property is always present, unlike the optional date properties.
    updateProperty(v ⇒ Some(v.id), overwrite = false, id)

  def updateDateCreated(dateCreated: Instant): V ⇒ V =
    updateProperty(_.dateCreated, overwrite = false, dateCreated)

  private def replace(v: V, now: Instant): Source[V, NotUsed] = {
    val replacement: V = updateLastUpdated(now)(v)
    sourceOf[V] { collection ⇒
      for {
        // The optional ID is lifted into an Observable, so the replacement runs once per ID
        // present and never when the ID is empty.
        id <- Observable[ObjectId](isPersistable.id(v).get)
        _ <- collection.replaceOne(idFilter(id), replacement)
      } yield replacement
    }
  }

  /**
    * Store a value in MongoDb. If the value's ID is empty, it is inserted otherwise it replaces
    * the value that's already there.
    * @param v The value to store.
    * @return A [[Source]] containing the value stored that will publish the value once it has been updated in the database.
    */
  def store(v: V): Source[V, NotUsed] = {
    // One clock reading per store, so a new value gets equal dateCreated and lastUpdated.
    val now: Instant = clock.instant()
    isPersistable.id(v).get match {
      case Some(_) ⇒ replace(v, now)
      case None ⇒ insert(v, now)
    }
  }

  def updateLastUpdated(lastUpdated: Instant): V ⇒ V =
    updateProperty(_.lastUpdated, overwrite = true, lastUpdated)

  def updateProperty[A](maybePersistableProperty: V ⇒ Option[PersistableProperty[A, V]], overwrite: Boolean, a: A)(v: V): V = {
    maybePersistableProperty(v) match {
      case Some(persistableProperty) ⇒
        persistableProperty.get match {
          // With overwrite off, an existing value is left alone. A missing property (outer None)
          // leaves v unchanged either way.
          case Some(_) if !overwrite ⇒ v
          case _ ⇒ persistableProperty.set(a)
        }
      case None ⇒ v
    }
  }

  /**
    * Update all values matching a filter and then publish them.
    * @param filter The filter used to match the values.
    * @param changes The function used to change each value.
    * @param sort An optional sort used to order the matched values.
    * @return A [[Source]] that will publish the changed values or complete if no value matched the filter.
    */
  def update(filter: Bson, changes: V ⇒ V, sort: Option[Bson] = None): Source[V, NotUsed] =
    update(filter, changes, sort, clock.instant())

  private def update(filter: Bson, changes: V ⇒ V, sort: Option[Bson], now: Instant): Source[V, NotUsed] = {
    val allChanges: (V) ⇒ V = changes compose updateLastUpdated(now)
    // flatMapConcat stores matched values one at a time, in the order the find emits them.
    findWhere(filter, sort).flatMapConcat(value ⇒ store(allChanges(value)))
  }

  /**
    * Update the values matching a filter and then publish them. If no values are matched by
    * the filter an empty value is passed to the function and the result is inserted.
    * @param filter The filter used to match the values.
    * @param changes The function used to change each value.
    * @param sort An optional sort used to order the matched values.
    * @return A [[Source]] that will publish the changed values.
    */
  def upsert(filter: Bson, changes: V ⇒ V, sort: Option[Bson] = None)(implicit isUpsertable: IsUpsertable[V]): Source[V, NotUsed] = {
    val now = clock.instant()
    // Lazy, so the zero value is only built and inserted if the update stream completes without
    // emitting anything. It shares now with the update, so either path gets the same timestamp.
    val insertSource: Source[V, Future[NotUsed]] = Source.lazySource(() ⇒ insert(changes(isUpsertable.zero), now))
    update(filter, changes, sort, now).orElseMat(insertSource)(Keep.left)
  }

  /**
    * Retrieve a single value by its ID.
    * @param id The ID of the value to retrieve.
    * @return A [[Source]] that will publish the value if found or else complete.
    */
  def findById(id: ObjectId): Source[V, NotUsed] = {
    findOne(idFilter(id))
  }

  protected def idFilter(id: ObjectId) = equal("_id", id)

  /**
    * Find a single value given a filter.
    * @param filter The filter used to match the value.
    * @return A [[Source]] that will publish the value if found or else complete.
    */
  def findOne(filter: Bson): Source[V, NotUsed] =
    // first() publishes at most one match.
    sourceOf(_.find[V](filter).first())

  /**
    * Find all values matching a filter and optional sort.
    * @param filter The filter used to match the value.
    * @param sort The optional sort.
    * @return A [[Source]] that will publish the matched values.
    */
  def findWhere(filter: Bson, sort: Option[Bson] = None): Source[V, NotUsed] = {
    doFind(_.find[V](filter), sort)
  }

  def doFind(finder: MongoCollection[V] ⇒ FindObservable[V], maybeSort: Option[Bson]): Source[V, NotUsed] = {
    sourceOf { collection ⇒
      // An explicit sort replaces the default rather than adding to it. If neither is given, the
      // find is unsorted.
      maybeSort.orElse(defaultSort).foldLeft[FindObservable[V]](finder(collection)) {
        (acc, sortBson) ⇒ acc.sort(sortBson)
      }
    }
  }

  /**
    * Override to provide a default sort.
    */
  def defaultSort(): Option[Bson] = None

  /**
    * Find all values in a collection.
    * @param sort The optional sort to be applied.
    * @return A [[Source]] that will publish all the values in the collection.
    */
  def findAll(sort: Option[Bson] = None): Source[V, NotUsed] =
    doFind(_.find[V](), sort)

  /**
    * Remove all values matching a filter.
    * @param filter The filter used to match the values.
    * @return A [[Source]] containing a single value that will publish the number of values removed.
    */
  def removeWhere(filter: Bson): Source[Long, NotUsed] = {
    // deleteMany publishes a single result, so this source emits exactly one count.
    sourceOf(_.deleteMany(filter))
      .map(deleteResult ⇒ deleteResult.getDeletedCount)
  }

  /**
    * Remove a single value matching a filter.
    * @param filter The filter used to match the value.
    * @return A [[Source]] containing a single value that will publish the number of values removed (either
    * zero or one).
    */
  def removeOne(filter: Bson): Source[Long, NotUsed] = {
    sourceOf(_.deleteOne(filter))
      .map(deleteResult ⇒ deleteResult.getDeletedCount)
  }
}
