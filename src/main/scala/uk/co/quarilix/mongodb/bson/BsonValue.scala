/*
 * Models BSON values as an immutable Scala sealed hierarchy that converts both ways with the Java
 * driver's org.bson types. Each case's asJava builds the matching driver value, and arrays and
 * documents convert their children recursively. BsonValue.apply goes the other way and throws on
 * driver types that have no case here. The two codecs wrap the driver's own codecs, decoding
 * through apply and encoding through asJava. codecRegistry offers them ahead of the driver's
 * default registry.
 */
package uk.co.quarilix.mongodb.bson

import org.bson.types.{Decimal128, ObjectId}

import java.time.Instant
import scala.annotation.targetName
import scala.jdk.javaapi.CollectionConverters

/**
 * A BSON union type where each member corresponds to a BSON type and can be converted to its Java driver counterpart.
 */
sealed trait BsonValue:
  def asJava: org.bson.BsonValue

case class BsonArray(values: Seq[BsonValue] = Seq.empty) extends BsonValue:
  override def asJava: org.bson.BsonArray =
    val arr = new org.bson.BsonArray
    // Elements are converted in sequence order and appended to the empty driver array in that
    // order.
    arr.addAll(CollectionConverters.asJava(values.map(_.asJava)))
    arr

/**
 * A BSON document.
 * @param fields The (key, value) pairs that make up the document.
 */
case class BsonDocument(fields: Map[String, BsonValue] = Map.empty) extends BsonValue:
  override def asJava: org.bson.BsonDocument =
    val doc = new org.bson.BsonDocument
    // The driver document receives entries in the Scala map's iteration order, which need not
    // match the order the fields were added.
    doc.putAll(CollectionConverters.asJava(fields.view.mapValues(_.asJava).toMap))
    doc

  @targetName("withField")
  infix def +(kv: (String, BsonValue)): BsonDocument =
    // A key that is already present has its value replaced rather than duplicated.
    copy(fields = fields + kv)

  @targetName("withoutField")
  infix def -(kv: String): BsonDocument =
    // Removing a key that is absent returns a document with the same fields.
    copy(fields = fields - kv)

  def get(key: String): Option[BsonValue] = fields.get(key)

  /**
   * Merges this document on top of `a`: this document's values win, except that documents present under the same
   * key in both are merged recursively. If `a` is not a document, this document is returned unchanged.
   */
  def merge(a: BsonValue): BsonDocument =
    // Folds b's fields onto a, so keys only in a survive and b's values replace a's for shared
    // keys.
    def mergeInto(a: BsonValue, b: BsonDocument): BsonDocument =
      (a, b) match
        case (oa: BsonDocument, ob: BsonDocument) =>
          ob.fields.foldLeft(oa) { mergeField }
        case (_, ob) => ob

    def mergeField(result: BsonDocument, kv: (String, BsonValue)) =
      val (key, value) = kv
      val newValue =
        (result.get(key), value) match
          // Recurses only when both sides hold a document, e.g. this = {x: {p: 1}, y: 2} merged
          // over {x: {q: 3}, y: 5, z: 6} gives {x: {q: 3, p: 1}, y: 2, z: 6}.
          case (Some(oa: BsonDocument), ob: BsonDocument) => mergeInto(oa, ob)
          case _ => value
      result + (key -> newValue)

    mergeInto(a, this)

object BsonDocument:
  def apply(kv: (String, BsonValue)): BsonDocument = apply(List(kv).toMap)
  /**
   * Built through toMap, so a repeated key keeps its last value.
   */
  def apply(kv: (String, BsonValue), kvs: (String, BsonValue)*): BsonDocument = apply((kv +: kvs).toMap)

  /**
   * Lets a (String, A) pair stand where a (String, BsonValue) is expected whenever a BsonWriter[A]
   * is in scope, converting through ~>.
   */
  given [A](using BsonWriter[A]): Conversion[(String, A), (String, BsonValue)] = (k, a) => k ~> a

  extension (str: String)
    @targetName("withFieldAndWriter")
    infix def ~>[A](value: A)(using BsonWriter[A]): (String, BsonValue) = str -> summon[BsonWriter[A]].write(value)

case object BsonNull extends BsonValue:
  override def asJava: org.bson.BsonNull = org.bson.BsonNull.VALUE

case class BsonBoolean(value: Boolean) extends BsonValue:
  /**
   * Returns the driver's shared TRUE and FALSE instances instead of allocating new ones.
   */
  override def asJava: org.bson.BsonBoolean = if value then org.bson.BsonBoolean.TRUE else org.bson.BsonBoolean.FALSE

object BsonBoolean:
  val TRUE = BsonBoolean(true)
  val FALSE = BsonBoolean(false)

case class BsonString(value: String) extends BsonValue:
  override def asJava: org.bson.BsonString = new org.bson.BsonString(value)

case class BsonInt32(value: Int) extends BsonValue:
  override def asJava: org.bson.BsonInt32 = new org.bson.BsonInt32(value)

case class BsonInt64(value: Long) extends BsonValue:
  override def asJava: org.bson.BsonInt64 = new org.bson.BsonInt64(value)

case class BsonDecimal128(value: Decimal128) extends BsonValue:
  override def asJava: org.bson.BsonDecimal128 = new org.bson.BsonDecimal128(value)

case class BsonDouble(value: Double) extends BsonValue:
  override def asJava: org.bson.BsonDouble = new org.bson.BsonDouble(value)

case class BsonDateTime(value: Instant) extends BsonValue:
  /**
   * BSON date-times hold epoch milliseconds, so sub-millisecond precision is dropped, and
   * toEpochMilli throws ArithmeticException for instants outside the long millisecond range.
   */
  override def asJava: org.bson.BsonDateTime = new org.bson.BsonDateTime(value.toEpochMilli)

case class BsonObjectId(value: ObjectId) extends BsonValue:
  override def asJava: org.bson.BsonObjectId = new org.bson.BsonObjectId(value)

object BsonValue:
  private def convertJavaBsonDocument(d: org.bson.BsonDocument): BsonDocument =
    // Each entry value goes back through BsonValue.apply, so nested documents and arrays convert
    // recursively.
    val fields = CollectionConverters.asScala(d.entrySet()).map { entry =>
      entry.getKey -> BsonValue(entry.getValue)
    }
    BsonDocument(fields.toMap)

  def apply(value: org.bson.BsonValue): BsonValue =
    value match
      // Driver types without a case here, such as binary or timestamp values, reach the final
      // branch and throw.
      case _: org.bson.BsonNull => BsonNull
      case d: org.bson.BsonBoolean => BsonBoolean(d.getValue)
      case a: org.bson.BsonArray => BsonArray(CollectionConverters.asScala(a.getValues).toSeq.map(BsonValue.apply))
      case d: org.bson.BsonDocument => convertJavaBsonDocument(d)
      case s: org.bson.BsonString => BsonString(s.getValue)
      case i: org.bson.BsonInt32 => BsonInt32(i.getValue)
      case l: org.bson.BsonInt64 => BsonInt64(l.getValue)
      case d: org.bson.BsonDecimal128 => BsonDecimal128(d.getValue)
      case d: org.bson.BsonDouble => BsonDouble(d.getValue)
      // Restores an Instant from the stored epoch milliseconds, the inverse of
      // BsonDateTime.asJava.
      case dt: org.bson.BsonDateTime => BsonDateTime(Instant.ofEpochMilli(dt.getValue))
      case id: org.bson.BsonObjectId => BsonObjectId(id.getValue)
      case v =>
        throw new UnsupportedOperationException(s"Types of ${v.getClass.getName} are not supported")

  val codec = new org.bson.codecs.Codec[BsonValue]:
    // The driver codec does the actual reading and writing. This wrapper only converts between the
    // driver values and the Scala ones.
    val delegate = new org.bson.codecs.BsonValueCodec
    override def decode(reader: org.bson.BsonReader, decoderContext: org.bson.codecs.DecoderContext): BsonValue =
      BsonValue(delegate.decode(reader, decoderContext))
    override def encode(writer: org.bson.BsonWriter, value: BsonValue, encoderContext: org.bson.codecs.EncoderContext): Unit =
      delegate.encode(writer, value.asJava, encoderContext)
    override def getEncoderClass: Class[BsonValue] = classOf[BsonValue]

  val documentCodec = new org.bson.codecs.Codec[BsonDocument]:
    val delegate = new org.bson.codecs.BsonDocumentCodec
    override def decode(reader: org.bson.BsonReader, decoderContext: org.bson.codecs.DecoderContext): BsonDocument =
      // Decodes straight to a driver document and converts it, skipping the general apply
      // dispatch.
      convertJavaBsonDocument(delegate.decode(reader, decoderContext))
    override def encode(writer: org.bson.BsonWriter, value: BsonDocument, encoderContext: org.bson.codecs.EncoderContext): Unit =
      delegate.encode(writer, value.asJava, encoderContext)
    override def getEncoderClass: Class[BsonDocument] = classOf[BsonDocument]

  val codecRegistry: org.bson.codecs.configuration.CodecRegistry = {
    import com.mongodb.MongoClientSettings
    import org.bson.codecs.configuration.CodecRegistries

    // fromRegistries asks each registry in turn, so these two codecs take precedence for their
    // classes. Every other class falls through to the driver defaults.
    CodecRegistries.fromRegistries(
      CodecRegistries.fromCodecs(codec, documentCodec),
      MongoClientSettings.getDefaultCodecRegistry()
    )
  }
