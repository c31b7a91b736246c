package io.fenteno.common

import android.widget.TextView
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

    /**
     * [text] with each countdown tag replaced by the time left until [endDate], as two digits
     * (days, then hours, minutes and seconds within the day); zero once it passed or without an end.
     */
    fun format(text: String, endDate: Date?, now: Long = System.currentTimeMillis()): String {
        val left = ((endDate?.time ?: now) - now).coerceAtLeast(0) / 1000
        return text.replace(CountdownTag.DAYS.value, "%02d".format(left / 86_400))
            .replace(CountdownTag.HOURS.value, "%02d".format(left / 3600 % 24))
            .replace(CountdownTag.MINUTES.value, "%02d".format(left / 60 % 60))
            .replace(CountdownTag.SECONDS.value, "%02d".format(left % 60))
    }
}

/** Shows [template] with the time left until [endDate], again every second until it ends. */
internal fun TextView.showCountdown(template: String, endDate: Date?) {
    val tick = object : Runnable {
        override fun run() {
            text = CountdownHelper.format(template, endDate)
            if (endDate != null && endDate.time > System.currentTimeMillis()) postDelayed(this, 1000)
        }
    }
    tick.run()
}
