/*
 * Combines two BSON values into one document, recursively. Each field of b is folded into a in
 * turn, and the code recurses where both sides hold sub-documents under the same key.
 */
package uk.co.quarilix.mongodb

import reactivemongo.bson.{BSONDocument, BSONElement, BSONValue}

object Bson {

  // Deep merge: nested documents present in both are merged, otherwise b's values win.
  def merge(a: BSONValue, b: BSONDocument): BSONDocument = {
    (a, b) match {
      case (a: BSONDocument, b: BSONDocument) =>
        b.elements.foldLeft(a) { 
          case (result, BSONElement(key, value)) => 
            val newValue = (result.get(key), value) match {
              case (Some(oldValue: BSONDocument), newValue: BSONDocument) =>
                merge(oldValue, newValue)
              case _ => value
            }
            result -- key ++ (key -> newValue)
        }
      // If a is not a document, it is discarded and b is returned unchanged.
      case _ => b
    }
  }

}
