/*
 * Wraps an identifier string and derives its BSON, JSON and path-binding conversions. In MongoDB
 * it is stored as an ObjectID, whose bytes map to the string as hex. JSON and URL paths use the
 * plain string unchanged.
 */
package uk.co.quarilix.mongodb

import play.api.libs.json._
import play.api.mvc.PathBindable
import reactivemongo.bson.utils.Converters
import reactivemongo.bson.{BSONHandler, BSONObjectID}

case class ID(id: String)

object ID {
  implicit val idHandler : BSONHandler[BSONObjectID, ID] =
    BSONHandler[BSONObjectID, ID](
      { bsonId => ID(Converters.hex2Str(bsonId.valueAsArray())) },
      { id => BSONObjectID(Converters.str2Hex(id.id)) }
    )

  implicit def idFormat(implicit stringFormat: Format[String]) : Format[ID] =
    Format[ID](
      stringFormat.map(s => ID(s)),
      new Writes[ID] {
        def writes(o: ID): JsValue = stringFormat.writes(o.id)
      }
    )

  implicit def idPathBindable(implicit stringPathBindable: PathBindable[String]) : PathBindable[ID] = stringPathBindable.transform(
    { s => ID(s)},
    { id => id.id }
  )

}
