/*
 * Builds typeclass instances that read and write a value's ObjectId and, optionally, its created
 * and last-updated Instants, all from plain getter and curried setter functions. Every public
 * factory hands its functions to create, which wraps them so that each accessor call returns a
 * PersistableProperty bound to one value. Timestamp accessors give None when no getter/setter pair
 * was supplied. The Ops traits and their implicit conversions let code call these accessors
 * directly on a value once an instance is in implicit scope.
 */
package uk.co.quarilix.mongodb

import java.time.Instant

import org.bson.types.ObjectId

import scala.language.implicitConversions

/**
  * A typeclass that wraps around a type `V` to provide functions that give the `ObjectId` of a value, if it exists, and also sets the `ObjectId`
  * on a value.
  * @tparam V The underlying type that gets wrapped.
  */
trait IsPersistable[V] extends Any with Serializable {

  /**
   * Returns a property bound to v: get reads its id, and set returns the V produced by the setter.
   */
  def id(v: V): PersistableProperty[ObjectId, V]

  /**
    * Get a function that extracts an optional date created that can also be used to create a new value with the date created set.
    */
  def dateCreated(v: V): Option[PersistableProperty[Instant, V]]

  /**
   * Gives None for every value when the instance was built without a last-updated getter/setter
   * pair.
   */
  def lastUpdated(v: V): Option[PersistableProperty[Instant, V]]

  /**
   * True only if a last-updated pair was supplied, so callers can check this without a value at
   * hand.
   */
  def hasLastUpdated: Boolean
}

object IsPersistable extends Serializable {

  @inline def apply[V](implicit instance: IsPersistable[V]): IsPersistable[V] = instance

  /**
   * Each factory below passes its functions here; a None pair makes the matching timestamp
   * accessor return None for any value.
   */
  private def create[V](
    getId: V => Option[ObjectId],
    setId: ObjectId => V => V,
    maybeGetSetDateCreated: Option[(V => Option[Instant], Instant => V => V)],
    maybeGetSetLastUpdated: Option[(V => Option[Instant], Instant => V => V)]
  ): IsPersistable[V] = new IsPersistable[V] {

    override def id(v: V): PersistableProperty[ObjectId, V] = {
      new PersistableProperty[ObjectId, V] {
        override def get(): Option[ObjectId] = getId(v)
        // The setter is curried, with the id first and then the value captured when id(v) was
        // called: id(x).set(o) runs setId(o)(x).
        override def set(a: ObjectId): V = setId(a)(v)
      }
    }

    // Shared by both timestamp accessors; mapping over the optional pair turns an absent pair into
    // None without looking at v.
    private def timeBased(v: V, maybeGetterSetter: Option[(V => Option[Instant], Instant => V => V)]): Option[PersistableProperty[Instant, V]] = {
      maybeGetterSetter map {
        case (getter, setter) =>
          new PersistableProperty[Instant, V] {
            override def get(): Option[Instant] = getter(v)
            override def set(a: Instant): V = setter(a)(v)
          }
      }
    }
    override def dateCreated(v: V): Option[PersistableProperty[Instant, V]] = {
      timeBased(v, maybeGetSetDateCreated)
    }

    override def lastUpdated(v: V): Option[PersistableProperty[Instant, V]] = {
      timeBased(v, maybeGetSetLastUpdated)
    }

    override def hasLastUpdated: Boolean = maybeGetSetLastUpdated.isDefined
  }

  /**
   * Id-only instance: dateCreated and lastUpdated give None, and hasLastUpdated is false.
   */
  def apply[V](
    getId: V => Option[ObjectId],
    setId: ObjectId => V => V
  ): IsPersistable[V] = create(getId, setId, None, None)

  def idAndDateCreated[V](
    getId: V => Option[ObjectId],
    setId: ObjectId => V => V,
    getDateCreated: V => Option[Instant],
    setDateCreated: Instant => V => V
  ): IsPersistable[V] = create(getId, setId, Some((getDateCreated, setDateCreated)), None)

  def idAndLastUpdated[V](
    getId: V => Option[ObjectId],
    setId: ObjectId => V => V,
    getLastUpdated: V => Option[Instant],
    setLastUpdated: Instant => V => V
  ): IsPersistable[V] = create(getId, setId, None, Some((getLastUpdated, setLastUpdated)))

  /**
   * This overload takes six functions, while the summoner takes one implicit parameter list, so
   * the two apply methods don't clash.
   */
  def apply[V](
    getId: V => Option[ObjectId],
    setId: ObjectId => V => V,
    getDateCreated: V => Option[Instant],
    setDateCreated: Instant => V => V,
    getLastUpdated: V => Option[Instant],
    setLastUpdated: Instant => V => V
  ): IsPersistable[V] =
    create(getId, setId, Some((getDateCreated, setDateCreated)), Some((getLastUpdated, setLastUpdated)))

  trait Ops[V] {
    type TypeClassType <: IsPersistable[V]
    val typeClassInstance: TypeClassType
    def self: V
    def id: PersistableProperty[ObjectId, V] = typeClassInstance.id(self)
    def dateCreated: Option[PersistableProperty[Instant, V]] = typeClassInstance.dateCreated(self)
    def lastUpdated: Option[PersistableProperty[Instant, V]] = typeClassInstance.lastUpdated(self)
  }

  trait ToIsPersistableOps {
    /**
     * Lets any V with an implicit IsPersistable call id, dateCreated and lastUpdated directly; the
     * refinement pins TypeClassType to IsPersistable[V].
     */
    implicit def toIsPersistableOps[V](target: V)(implicit tc: IsPersistable[V]): Ops[V] {
      type TypeClassType = IsPersistable[V]
    } =
      new Ops[V] {
        type TypeClassType = IsPersistable[V]
        val self = target
        val typeClassInstance: TypeClassType = tc
      }
  }

  /**
   * Importing its members brings the conversion into scope without extending ToIsPersistableOps.
   */
  object nonInheritedOps extends ToIsPersistableOps

  trait AllOps[V] extends Ops[V] {
    type TypeClassType <: IsPersistable[V]
    val typeClassInstance: TypeClassType
  }

  object ops {
    implicit def toAllIsPersistableOps[V](target: V)(implicit tc: IsPersistable[V]): AllOps[V] {
      type TypeClassType = IsPersistable[V]
    } =
      new AllOps[V] {
        type TypeClassType = IsPersistable[V]
        val self = target
        val typeClassInstance: TypeClassType = tc
      }
  }
}

trait PersistableProperty[A, V]  {
  def get(): Option[A]
  def set(a: A): V
}
