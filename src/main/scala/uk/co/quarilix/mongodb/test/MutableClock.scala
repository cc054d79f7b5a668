/*
 * Test Clock whose instant, the epoch by default, changes only through updateTime.
 */
package uk.co.quarilix.mongodb.test

import java.time.{Clock, Instant, ZoneId}

class MutableClock(private val zone: ZoneId = ZoneId.systemDefault(), private var now: Instant = Instant.EPOCH)
    extends Clock:
  def updateTime(instant: Instant): Unit = now = instant
  override def getZone: ZoneId = zone
  /**
   * The copy starts at the current instant but is updated independently.
   */
  override def withZone(zone: ZoneId): Clock = MutableClock(zone, now)
  override def instant(): Instant = now
