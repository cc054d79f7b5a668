/*
 * Renders the query, sort and index builders to JSON and compares the strings exactly. Query
 * combination, Sort column order, and the keys and options produced by the IndexDsl chain are all
 * checked.
 */
package uk.co.quarilix.mongodb

import org.bson.conversions.Bson
import org.bson.json.JsonWriterSettings
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import uk.co.quarilix.mongodb.bson.*
import uk.co.quarilix.mongodb.bson.BsonDocument.~>
import uk.co.quarilix.mongodb.dao.*

class BuildersSpec extends AnyWordSpec with Matchers:

  /**
   * Converts any driver Bson to JSON with default writer settings, so the builders can be compared
   * as plain strings.
   */
  def json(bson: Bson): String = bson.toBsonDocument().toJson(JsonWriterSettings.builder().build())

  "Query" should {
    "combine with && and || without flattening" in {
      val a = Query(BsonDocument("a" ~> 1))
      val b = Query(BsonDocument("b" ~> 2))
      // Query.all is the empty filter that matches every document.
      json(Query.all) shouldBe "{}"
      // Each operator wraps exactly its two operands, so the nested $and stays inside $or instead
      // of being flattened.
      json((a && b) || a) shouldBe """{"$or": [{"$and": [{"a": 1}, {"b": 2}]}, {"a": 1}]}"""
    }
  }

  "Sort" should {
    "rank its columns in the map's order" in {
      json(Sort(Map("a" -> SortType.Ascending, "b" -> SortType.Descending))) shouldBe """{"a": 1, "b": -1}"""
    }
  }

  "Index" should {
    "build keys and options" in {
      val dsl = new IndexDsl[Widget] {}
      // descending is applied after both on calls and marks every key, giving -1 for a and b
      // alike.
      val index = dsl.index.on("a").on("b").descending.unique.named("ab")
      json(index.asBson) shouldBe """{"a": -1, "b": -1}"""
      index.asOptions.isUnique shouldBe true
      index.asOptions.getName shouldBe "ab"
      // Keys default to ascending, which renders as 1.
      json(dsl.index.on("a").asBson) shouldBe """{"a": 1}"""
      // With no named call the options carry no name, and the driver getter returns null.
      dsl.index.asOptions.getName shouldBe null
    }
  }
