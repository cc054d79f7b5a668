/*
 * Builds a reactive-streams MongoDB client and a database handle from a single URL whose text
 * after the last slash names the database, with the server API pinned to V1.
 */
package uk.co.quarilix.mongodb.dao

import com.mongodb.{MongoClientSettings, ServerApi, ServerApiVersion}
import com.mongodb.reactivestreams.client.MongoClients
import uk.co.quarilix.mongodb.dao.Database.Database

import scala.concurrent.{ExecutionContext, Future}

object MongoDatabaseFactory:

  /**
   * Both futures are already completed. The first is the client itself, so closing it releases its
   * connections.
   */
  def apply(url: String)(using ec: ExecutionContext): (Future[AutoCloseable], Future[Database]) =
    val finalSlash = url.lastIndexOf('/')
    if (finalSlash < 0)
      throw new IllegalArgumentException(s"$url is not a valid mongodb connection url")
    val dbUrl = com.mongodb.ConnectionString(url.substring(0, finalSlash))
    val dbName = url.substring(finalSlash + 1)
    val serverApi: ServerApi = ServerApi.builder
      .version(ServerApiVersion.V1)
      .build

    val settings = MongoClientSettings.builder()
      .applyConnectionString(dbUrl)
      .serverApi(serverApi)
      .build()

    // The client owns the connections, so the caller must close it.
    val mongoClient = MongoClients.create(settings)
    val mongoDatabase = mongoClient.getDatabase(dbName)
    (Future.successful(mongoClient), Future.successful(mongoDatabase))
