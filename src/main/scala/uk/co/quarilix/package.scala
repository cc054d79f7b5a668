/*
 * Shared MongoDB types and time conversions. A DatabaseProvider is a deferred Future of the
 * database. Instants are read as epoch milliseconds from either date-time or long fields, but are
 * always written as date-times. The offset and zoned handlers reuse this, applying an implicit
 * zone only when reading.
 */
package uk.co.quarilix

import java.time.{Instant, ZoneId, ZoneOffset, OffsetDateTime, ZonedDateTime}

import reactivemongo.api.DefaultDB
import reactivemongo.bson.{BSONLong, BSONHandler, BSONValue, BSONDateTime}

import scala.concurrent.Future

package object mongodb {

  type DatabaseProvider = () => Future[DefaultDB]

  implicit val instantHandler: BSONHandler[BSONValue, Instant] = BSONHandler[BSONValue, Instant](
    read = {
      case dt: BSONDateTime => Instant.ofEpochMilli(dt.value)
      case ts: BSONLong => Instant.ofEpochMilli(ts.value)
      case _ => throw new IllegalStateException("Cannot read an instant from a non-long or date-time field.")
    },
    write = { instant => BSONDateTime(instant.toEpochMilli) }
  )

  implicit def offsetDateTimeHandler(implicit offset: ZoneOffset): BSONHandler[BSONValue, OffsetDateTime] =
    // The offset is not stored: a value written at +02:00 reads back at whatever offset is
    // implicitly in scope.
    instantHandler.as[OffsetDateTime](i => i.atOffset(offset), o => o.toInstant)

  implicit def zonedDateTimeHandler(implicit zoneId: ZoneId): BSONHandler[BSONValue, ZonedDateTime] =
    instantHandler.as[ZonedDateTime](i => i.atZone(zoneId), z => z.toInstant)
}
