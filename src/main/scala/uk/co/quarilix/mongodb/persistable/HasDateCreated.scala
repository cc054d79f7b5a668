/*
 * Gives a type A an optional creation time that can be read, and a setter that returns a new A.
 * Instances wrap a getter and a curried setter. derived builds both for case-class-like types
 * through their Mirror. empty reads None and returns values unchanged.
 */
package uk.co.quarilix.mongodb.persistable

import java.time.Instant
import scala.compiletime.summonInline
import scala.deriving.Mirror
import scala.reflect.Selectable.reflectiveSelectable

trait HasDateCreated[A]:
  extension (a: A) 
    def dateCreated: Option[Instant]
    def setDateCreated(newDateCreated: Instant): A

object HasDateCreated:
  class HasDateCreatedFromFunctions[A](getter: A => Option[Instant], setter: A => Instant => A) extends HasDateCreated[A]:
    extension (a: A)
      override def dateCreated: Option[Instant] = getter(a)
      override def setDateCreated(newDateCreated: Instant): A = setter(a)(newDateCreated)
  inline def derived[A <: Object { val dateCreated: Option[Instant] }]: HasDateCreated[A] =
    val mirror = summonInline[Mirror.ProductOf[A]]
    HasDateCreatedFromFunctions[A](
      a => a.dateCreated,
      a => newDateCreated =>
        // Rebuild the product with its dateCreated field replaced.
        val product = a.asInstanceOf[Product]
        val fields = product.productElementNames.zip(product.productIterator).map { (name, value) =>
          // Only the element named exactly dateCreated is replaced, wrapped in Some. Every other
          // value keeps its position, so fromProduct gets the same arity.
          if name == "dateCreated" then Some(newDateCreated) else value
        }
        mirror.fromProduct(Tuple.fromArray(fields.toArray[Any]))
    )
    
  def empty[A]: HasDateCreated[A] = HasDateCreatedFromFunctions[A](_ => None, a => _ => a)
