/*
 * Runtime error for failed MongoDB writes, with a fixed message prefix.
 */
package uk.co.quarilix.mongodb

class MongoDbWriteException(msg: String) extends RuntimeException(s"MongoDB write error: $msg")
