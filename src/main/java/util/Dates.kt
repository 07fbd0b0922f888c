@file:JvmName("DatesKt")

package util

import java.util.Calendar
import java.util.TimeZone

/** A calendar in the default time zone set to now. */
fun currentCalendar(): Calendar = Calendar.getInstance()

/** A calendar in the default time zone set to [millis] (now when omitted). */
fun getCalendar(millis: Long = System.currentTimeMillis()): Calendar =
    Calendar.getInstance().apply { timeInMillis = millis }

/** Moves [calendar] by [days] days and returns it. */
fun addDays(calendar: Calendar, days: Int): Calendar = calendar.apply { add(Calendar.DAY_OF_YEAR, days) }

/** Sets [calendar] to midnight of its day and returns it. */
fun startOfDay(calendar: Calendar): Calendar = calendar.apply {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/** UTC millis shifted by the default zone's offset, so local midnights fall on whole days. */
fun Long.toLocalMillis(): Long = this + TimeZone.getDefault().getOffset(this)

/** The inverse of [toLocalMillis]. */
fun Long.toUtcMillis(): Long = this - TimeZone.getDefault().getOffset(this)
