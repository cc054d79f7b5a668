/*
 * Gives a type A an optional last-update time, a setter that returns a new A, and the name of the
 * stored field. derived builds this for product types with a lastUpdated field, using their
 * Mirror, and reports Some("lastUpdated"). empty reports no field name, reads None and returns
 * values unchanged.
 */
package uk.co.quarilix.mongodb.persistable

import java.time.Instant
import scala.compiletime.summonInline
import scala.deriving.Mirror
import scala.reflect.Selectable.reflectiveSelectable

trait HasLastUpdated[A]:
  def fieldName: Option[String]
  extension (a: A) 
    def lastUpdated: Option[Instant]
    def updateLastUpdated(newLastUpdated: Instant): A

object HasLastUpdated:
  class HasLastUpdatedFromFunctions[A](maybeFieldName: Option[String], getter: A => Option[Instant], setter: A => Instant => A) extends HasLastUpdated[A]:
    def fieldName: Option[String] = maybeFieldName
    extension (a: A)
      override def lastUpdated: Option[Instant] = getter(a)
      override def updateLastUpdated(newLastUpdated: Instant): A = setter(a)(newLastUpdated)
      
  inline def derived[A <: Object { val lastUpdated: Option[Instant] }]: HasLastUpdated[A] =
    val mirror = summonInline[Mirror.ProductOf[A]]
    HasLastUpdatedFromFunctions[A](
      Some("lastUpdated"),
      a => a.lastUpdated,
      a => newLastUpdated =>
        // Rebuild the product with its lastUpdated field replaced.
        val product = a.asInstanceOf[Product]
        val fields = product.productElementNames.zip(product.productIterator).map { (name, value) =>
          // Matching is by element name, so a value whose lastUpdated was None becomes
          // Some(newLastUpdated). The other fields are copied in their declared order.
          if name == "lastUpdated" then Some(newLastUpdated) else value
        }
        mirror.fromProduct(Tuple.fromArray(fields.toArray[Any]))
    )

  def empty[A]: HasLastUpdated[A] = HasLastUpdatedFromFunctions[A](None, _ => None, a => _ => a)
