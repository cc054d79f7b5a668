/*
 * Joins a reader and a writer into one type for values of A.
 */
package uk.co.quarilix.mongodb.bson

trait BsonCodec[A] extends BsonReader[A] with BsonWriter[A]
