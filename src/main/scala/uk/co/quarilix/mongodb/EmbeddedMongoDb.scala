/*
 * Starts a throwaway MongoDB server on a free local port and returns a handle whose database
 * provider opens the "test" database over a ReactiveMongo connection. The companion's apply builds
 * a silent runtime config, picks a port, starts mongod through flapdoodle, then connects a driver
 * to it. Shutdown closes the driver, then stops the mongod process and its executable.
 */
package uk.co.quarilix.mongodb

import com.github.simplyscala.MongodProps
import com.typesafe.config.ConfigFactory
import de.flapdoodle.embed.mongo.distribution.Version.V3_4_3
import de.flapdoodle.embed.mongo.{Command, MongodExecutable, MongodStarter}
import de.flapdoodle.embed.mongo.config.{MongoCmdOptionsBuilder, MongodConfigBuilder, Net, RuntimeConfigBuilder}
import de.flapdoodle.embed.process.config.io.ProcessOutput
import de.flapdoodle.embed.process.runtime.Network._
import reactivemongo.api.{MongoConnection, MongoDriver}

import scala.concurrent.ExecutionContext

abstract class EmbeddedMongoDb(val databaseProvider: DatabaseProvider) {
  def shutdown(): Unit
}

object EmbeddedMongoDb {

  def apply()(implicit ec: ExecutionContext): EmbeddedMongoDb = {
    val runtimeConfig =
      new RuntimeConfigBuilder()
        .defaults(Command.MongoD)
        .processOutput(ProcessOutput.getDefaultInstanceSilent)
        .build()
    // Pick a free port by briefly binding an ephemeral server socket.
    val port = {
      import java.net.ServerSocket
      // Port 0 lets the OS choose a port; the socket is closed in finally so mongod can bind that
      // same number.
      val serverSocket = new ServerSocket(0)
      try {
        serverSocket.getLocalPort
      } finally {
        serverSocket.close()
      }
    }
    val mongodProps = mongoStart(port = port, runtimeConfig = runtimeConfig)
    val mongoDriver = MongoDriver(ConfigFactory.empty())
    val mongoConnection: MongoConnection = mongoDriver.connection(Seq(s"localhost:$port"))
    // The lambda becomes the DatabaseProvider, so each call asks the shared connection for "test"
    // again.
    new EmbeddedMongoDb(() => mongoConnection.database("test")) {
      override def shutdown(): Unit = {
        mongoDriver.close()
        mongoStop(mongodProps)
      }
    }
  }

  /**
   * The defaults apply only when a caller omits them; apply always passes its chosen port.
   */
  private def mongoStart( port: Int = 12345, version: de.flapdoodle.embed.mongo.distribution.Version = V3_4_3, runtimeConfig: de.flapdoodle.embed.process.config.IRuntimeConfig): MongodProps = {
    val mongodExe: MongodExecutable = mongodExec(port, version, runtimeConfig)
    MongodProps(mongodExe.start(), mongodExe)
  }

  private def mongoStop(mongodProps: MongodProps) = {
    // Option skips a null props value; the running process is stopped before the executable.
    Option(mongodProps).foreach(_.mongodProcess.stop())
    Option(mongodProps).foreach(_.mongodExe.stop())
  }

  private def runtime(config: de.flapdoodle.embed.process.config.IRuntimeConfig): MongodStarter =
    MongodStarter.getInstance(config)

  private def mongodExec(port: Int, version: de.flapdoodle.embed.mongo.distribution.Version, runtimeConfig: de.flapdoodle.embed.process.config.IRuntimeConfig): MongodExecutable = {
    val cmdOptions = new MongoCmdOptionsBuilder().useNoJournal(false).build

    // Prepare only builds the executable; mongoStart starts it.
    runtime(runtimeConfig).prepare(new MongodConfigBuilder()
      .cmdOptions(cmdOptions)
      .version(version)
      .net(new Net(port, localhostIsIPv6))
      .build)
  }

}
