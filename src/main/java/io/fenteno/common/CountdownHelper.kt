package io.fenteno.common

/**
 * A null receiver returns false. Otherwise this is true if any of the four tag values appears
 * anywhere in the string.
 */
internal fun String?.containsCountdownTag(): Boolean =
    this != null && (this.contains(CountdownHelper.CountdownTag.DAYS.value) ||
        (this.contains(CountdownHelper.CountdownTag.HOURS.value)) ||
        (this.contains(CountdownHelper.CountdownTag.MINUTES.value)) ||
        (this.contains(CountdownHelper.CountdownTag.SECONDS.value)))
