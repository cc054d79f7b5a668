package uk.co.quarilix.mongodb.persistable

/**
 * A field that can be inserted into MongoDB with a MongoDB upsert
 */
trait Upsertable[V]:
  /**
   * The value to use for insertion
   */
  def zero: V

object Upsertable:
  /**
   * Every call to zero returns the same given value.
   */
  def apply[V](v: V): Upsertable[V] = new Upsertable[V]:
    override def zero: V = v
