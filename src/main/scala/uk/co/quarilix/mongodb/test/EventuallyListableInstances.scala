/*
 * Gives Pekko Source and Reactive Streams Publisher instances of EventuallyListable, run by the
 * given ActorSystem; Publishers are wrapped in a Source and delegate to it.
 */
package uk.co.quarilix.mongodb.test

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.scaladsl.{Sink, Source}
import org.reactivestreams.Publisher

trait EventuallyListableInstances:
  type ListableSource[A] = Source[A, ?]

  given [A](using ActorSystem): EventuallyListable[A, ListableSource] with
    extension (s: ListableSource[A])
      def many = s.runWith(Sink.seq[A])
      /**
       * Sink.head fails the Future on an empty stream; headOption yields None instead.
       */
      def single = s.runWith(Sink.head[A])
      def maybe = s.runWith(Sink.headOption[A])

  given [A](using ActorSystem): EventuallyListable[A, Publisher] with
    extension (p: Publisher[A])
      def many = Source.fromPublisher(p).many
      def single = Source.fromPublisher(p).single
      def maybe = Source.fromPublisher(p).maybe

object EventuallyListableInstances extends EventuallyListableInstances
