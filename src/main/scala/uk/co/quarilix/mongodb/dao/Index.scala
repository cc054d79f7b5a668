/*
 * Immutable index description where each modifier returns a copy, and asBson plus asOptions
 * produce the key spec and options the MongoDB driver takes.
 */
package uk.co.quarilix.mongodb.dao

import com.mongodb.client.model.{IndexOptions, Indexes}
import org.bson.conversions.Bson

import scala.jdk.CollectionConverters._

case class Index[A](name: Option[String] = None, _unique: Boolean = false, columns: Seq[String] = Seq.empty, indexType: IndexType = IndexType.Ascending) {
  inline def on(column: String): Index[A] = copy(columns = columns :+ column)
  def named(name: String): Index[A] = copy(name = Some(name))
  def unique: Index[A] = copy(_unique = true)
  def ascending: Index[A] = copy(indexType = IndexType.Ascending)
  def descending: Index[A] = copy(indexType = IndexType.Descending)

  def asBson: Bson =
    // One direction covers every column, so on("a").on("b").descending gives descending keys a
    // then b.
    val fn: java.util.List[String] => Bson = indexType match
      case IndexType.Ascending => Indexes.ascending
      case IndexType.Descending => Indexes.descending
    fn(columns.asJava)

  def asOptions: IndexOptions =
    // Applies the name only when one was set; otherwise only the unique flag is set.
    name.foldLeft(new IndexOptions().unique(_unique))(_.name(_))
}
