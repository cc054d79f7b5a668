/*
 * Turns a per-field map of sort directions into one driver sort document, building each direction
 * with the driver's Sorts helpers.
 */
package uk.co.quarilix.mongodb.dao

import com.mongodb.client.model.Sorts
import uk.co.quarilix.mongodb.bson.{BsonDocument, BsonValue}
import org.bson.conversions.Bson

case class Sort(sortTypesByColumn: Map[String, SortType]) {

  private def asBson: Bson =
    sortTypesByColumn
      .foldLeft(BsonDocument()) { case (doc, (field, sortType)) =>
        val thisSort = sortType match {
          case SortType.Ascending => Sorts.ascending(field)
          case SortType.Descending => Sorts.descending(field)
        }
        // Sorts.ascending(field) renders {field: 1}, so only its value is copied; keys follow the
        // Map's iteration order, which sets sort priority.
        doc + (field -> BsonValue(thisSort.toBsonDocument().get(field)))
      }
      .asJava
}

object Sort {
  given Conversion[Sort, Bson] = _.asBson
}
