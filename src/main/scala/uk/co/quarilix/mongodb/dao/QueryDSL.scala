package uk.co.quarilix.mongodb.dao

trait QueryDSL[A] {

  // Without a value the comparison matches every document.
  extension (field: String)
    private def elvis[C](maybeValue: Option[C], compare: C => Query): Query =
      // Query.all is an empty filter, so combining it with && narrows nothing.
      maybeValue.map(compare).getOrElse(Query.all)

}
