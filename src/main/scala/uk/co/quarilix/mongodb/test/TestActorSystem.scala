/*
 * Gives a ScalaTest suite a given Pekko ActorSystem built from reference config, shut down after
 * all tests.
 */
package uk.co.quarilix.mongodb.test

import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.ActorSystem
import org.scalatest.{BeforeAndAfterAll, Suite}

import scala.concurrent.Await
import scala.concurrent.duration.*

trait TestActorSystem extends BeforeAndAfterAll:
  this: Suite =>
  val config = ConfigFactory.defaultReference()
  given actorSystem: ActorSystem = ActorSystem.apply("test", config)
  override def afterAll(): Unit =
    // Blocks until terminated; throws a TimeoutException after one minute.
    Await.result(actorSystem.terminate(), 1.minute)
