// Stand-in for a MongoDB server: no mongod can be fetched here, so flapdoodle starts this in its place.
// It serves the MongoDB wire protocol on 127.0.0.1 through mongo-java-server's in-memory backend.
package uk.co.quarilix.mongodb.stub

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import de.bwaldvogel.mongo.bson.Document
import io.netty.channel.Channel

object StandInMongod:

  private class Backend extends MemoryBackend:
    override def handleCommand(channel: Channel, databaseName: String, command: String, query: Document): Document =
      command match
        // The driver greets with hello under a ServerApi; isMaster gives the same answer.
        case "hello" => super.handleCommand(channel, databaseName, "isMaster", query)
        // As a real mongod does, it ends without answering.
        case "shutdown" => sys.exit(0)
        case _ => super.handleCommand(channel, databaseName, command, query)

  /** Takes the arguments flapdoodle gives mongod; only --port is used. */
  def main(args: Array[String]): Unit =
    val port = args(args.indexOf("--port") + 1).toInt
    MongoServer(Backend()).bind("127.0.0.1", port)
    println(s"Waiting for connections on port $port")
