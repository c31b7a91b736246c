package io.fenteno.common

import java.util.Date

/**
 * A null receiver returns false. Otherwise this is true if any of the four tag values appears
 * anywhere in the string.
 */
internal fun String?.containsCountdownTag(): Boolean =
    this != null && (this.contains(CountdownHelper.CountdownTag.DAYS.value) ||
        (this.contains(CountdownHelper.CountdownTag.HOURS.value)) ||
        (this.contains(CountdownHelper.CountdownTag.MINUTES.value)) ||
        (this.contains(CountdownHelper.CountdownTag.SECONDS.value)))

/** Countdown labels: the tags a label text shows the remaining time with, and the countdown's end. */
object CountdownHelper {
    enum class CountdownTag(val value: String) {
        DAYS("{{countdown_days}}"),
        HOURS("{{countdown_hours}}"),
        MINUTES("{{countdown_minutes}}"),
        SECONDS("{{countdown_seconds}}"),
    }

    /** The date [seconds] from now. */
    fun getEndDate(seconds: Long): Date = Date(System.currentTimeMillis() + seconds * 1000)
}
