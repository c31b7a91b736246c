/*
 * Date helpers built on one text form, "yyyy-MM-dd'T'HH:mm:ssX" in GMT, and on epoch milliseconds.
 * Strings become epoch values through toEpoch, which uses Instant.parse on API 26+ and
 * fentenoDateFormat below it. Parse failures return null rather than throw. getTimeDrift measures
 * the gap between two date strings, and the tolerance helpers shift a parsed date by such a gap.
 */
@file:JvmName("DateUtils")

package io.fenteno.internal.util

import java.time.format.DateTimeFormatter
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * On API 26+ ISO_INSTANT prints fractional seconds when they are nonzero, for example
 * "…T10:15:30.123Z", while older devices get whole seconds from toISO8601.
 */
fun getCurrentDate(): String {
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
		return DateTimeFormatter.ISO_INSTANT.format(Instant.now())
	} else {
		return Date().toISO8601()
	}
}

/**
 * Gives null when currentDate does not parse; otherwise it adds timeDrift milliseconds and
 * re-formats the result without sub-second precision.
 */
fun getCurrentDateWithTolerance(currentDate : String, timeDrift: Long = 0): String? {
	return getCurrentTimestampWithTolerance(currentDate, timeDrift)
		?.let { Date(it).toISO8601() }
}

/**
 * Integer division truncates before abs, so 5,400,000 ms (1.5 h) gives 1 whether the receiver is
 * in the past or the future.
 */
fun Long.intervalInHoursSinceNow() : Long {
	return abs((getCurrentTimestamp() - this) / 1000 / 3600)
}

fun Long.intervalInSecondsSinceNow() : Long {
	return abs((getCurrentTimestamp() - this) / 1000)
}

/**
 * Calendar.getInstance uses the device time zone, so this compares local calendar days, not UTC
 * days.
 */
fun Date.isSameDay(other: Date): Boolean {
    val cal1 = Calendar.getInstance()
    cal1.time = this

    val cal2 = Calendar.getInstance()
    cal2.time = other

    val sameYear = cal1[Calendar.YEAR] == cal2[Calendar.YEAR]
    val sameDayYear = cal1[Calendar.DAY_OF_YEAR] == cal2[Calendar.DAY_OF_YEAR]

    return sameYear && sameDayYear
}

fun Date.isYesterday() : Boolean {
    val cal1 = Calendar.getInstance()
    val cal2 = Calendar.getInstance()
	cal1.time = Date()
	cal2.time = this
	// add rolls the year, so on January 1 the comparison is against December 31 of the previous
	// year.
	cal1.add(Calendar.DAY_OF_YEAR, -1)

	val sameYear = cal1[Calendar.YEAR] == cal2[Calendar.YEAR]
	val sameDayYear = cal1[Calendar.DAY_OF_YEAR] == cal2[Calendar.DAY_OF_YEAR]

	return sameYear && sameDayYear
}

fun getCurrentTimestamp(currentDate: String? = null): Long {
	return currentDate?.toEpoch() ?: System.currentTimeMillis()
}

fun getCurrentTimestampWithTolerance(currentDate: String, timeDrift: Long = 0): Long? {
	return currentDate.toEpoch()?.plus(timeDrift)
}

/**
 * A new instance is built on each call, so no SimpleDateFormat is shared between threads; the X
 * pattern writes UTC as "Z".
 */
fun fentenoDateFormat(): SimpleDateFormat =
	SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US).also {
		it.timeZone = TimeZone.getTimeZone("GMT")
	}

fun String.toDate(): Date? {
    return try {
        fentenoDateFormat().parse(this)
    } catch (e: Exception) {
        null
    }
}

/**
 * Example: receiver "…T10:00:10Z" and localDate "…T10:00:00Z" give a drift of 10000 ms; tolerance
 * 5000 returns 10000, and tolerance 20000 returns 0. A null or unparsable input also yields 0.
 */
fun String?.getTimeDrift(localDate : String?, tolerance : Long?) : Long {
	return this
		?.toEpoch()
		?.let { currentTimestamp ->
			localDate
				?.toEpoch()
				?.let { currentTimestamp - it }
				?.let { timeDrift ->
					tolerance?.let {
						if (abs(timeDrift) > it) timeDrift else 0L
					} ?: 0L
				}
		}
	?: 0
}

fun String.toEpoch(): Long? {
    return try {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
	        Instant.parse(this).toEpochMilli()
        } else {
	        fentenoDateFormat().parse(this)?.time
        }
    } catch (e: Exception) {
        null
    }
}

/**
 * For example, "Tue, 03 Jun 2008 11:05:30 GMT" becomes "2008-06-03T11:05:30Z".
 */
fun String.toFormattedDate(): String? {
    return try {
        // Create a format for the date passed in the RFC_1123_DATE_TIME format
        val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).also {
            it.timeZone = TimeZone.getTimeZone("GMT")
        }
        // Parse the date passed in the RFC_1123_DATE_TIME format
        val fentenoDateTime: Date? = dateFormat.parse(this)
        // Format the parsed date to the format used by Fenteno
        fentenoDateTime?.let { fentenoDateFormat().format(it) }
    } catch (e: Exception) {
        null
    }
}

/**
 * Returns an empty string if formatting throws.
 */
fun Date.toISO8601(): String {
	return try {
		fentenoDateFormat().format(this)
	} catch (e: Exception) {
		""
	}
}
