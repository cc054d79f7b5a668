/*
 * Wraps a string identifier; the no-argument apply mints a fresh one from a new ObjectId's hex
 * string.
 */
package uk.co.quarilix.mongodb.bson

import io.circe.Codec
import org.bson.types.ObjectId
import uk.co.quarilix.stringlike.StringLike.fromFunctions
import uk.co.quarilix.stringlike.StringLikeJsonSupport.circeCodec
import uk.co.quarilix.stringlike.{StringLike, given}

case class ID(id: String)

object ID {
  def apply(): ID =
    val hexString = new ObjectId().toHexString
    ID(hexString)

  /**
   * The JSON codec below is derived from this two-way string mapping.
   */
  given StringLike[ID] = fromFunctions(_.id, ID.apply)
  given Codec[ID] = circeCodec
}
