/*
 * Supplies a fixed default value for a type V, either summoned from implicit scope or built from a
 * given value. The Ops traits and conversions wrap a value together with its instance, exposing
 * only self and typeClassInstance.
 */
package uk.co.quarilix.mongodb

import scala.language.implicitConversions

/**
  * A typeclass that supplies a zero value for a type `V`.
  * @tparam V The underlying type that gets wrapped.
  */
trait IsUpsertable[V] extends Any with Serializable {
  def zero: V
}

object IsUpsertable extends Serializable {

  @inline def apply[V](implicit instance: IsUpsertable[V]): IsUpsertable[V] = instance

  /**
   * zero returns this same v on every call; the argument is evaluated once, when the instance is
   * built.
   */
  def apply[V](v: V): IsUpsertable[V] = new IsUpsertable[V] {
    override def zero: V = v
  }

  trait Ops[V] {
    type TypeClassType <: IsUpsertable[V]
    val typeClassInstance: TypeClassType
    def self: V
  }

  trait ToIsUpsertableOps {
    implicit def toIsUpsertableOps[V](target: V)(implicit tc: IsUpsertable[V]): Ops[V] {
      type TypeClassType = IsUpsertable[V]
    } =
      new Ops[V] {
        type TypeClassType = IsUpsertable[V]
        val self = target
        val typeClassInstance: TypeClassType = tc
      }
  }

  object nonInheritedOps extends ToIsUpsertableOps

  trait AllOps[V] extends Ops[V] {
    type TypeClassType <: IsUpsertable[V]
    val typeClassInstance: TypeClassType
  }

  object ops {
    /**
     * Gives the same wrapper as toIsUpsertableOps, typed as AllOps, once imported from ops.
     */
    implicit def toAllIsUpsertableOps[V](target: V)(implicit tc: IsUpsertable[V]): AllOps[V] {
      type TypeClassType = IsUpsertable[V]
    } =
      new AllOps[V] {
        type TypeClassType = IsUpsertable[V]
        val self = target
        val typeClassInstance: TypeClassType = tc
      }
  }
}
