/*
 * Type class resolving a stream of A into a Future of its elements.
 */
package uk.co.quarilix.mongodb.test

import scala.concurrent.Future

trait EventuallyListable[A, S[_]]:
  extension (as: S[A]) def many: Future[Seq[A]]
  extension (as: S[A]) def single: Future[A]
  extension (as: S[A]) def maybe: Future[Option[A]]
