/*
 * Gives the reactive-streams MongoDatabase client type the shorter alias Database.
 */
package uk.co.quarilix.mongodb.dao

import com.mongodb.reactivestreams.client.MongoDatabase

object Database:
  type Database = MongoDatabase
