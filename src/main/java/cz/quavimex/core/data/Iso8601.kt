package cz.quavimex.core.data

/**
 * Minimal UTC timestamp formatter — produces exactly the
 * `YYYY-MM-DDTHH:MM:SS.mmmZ` shape, without reaching for a
 * date/time dependency just for one field. Civil-from-days uses the
 * well-known epoch-day → (y, m, d) algorithm.
 */
object Iso8601 {
    fun now(epochMillis: Long = System.currentTimeMillis()): String {
        val totalSeconds = epochMillis / 1000
        val ms = (epochMillis % 1000).toInt()

        val days = totalSeconds / 86400
        val secondsOfDay = (totalSeconds % 86400).toInt()

        // Correct for truncating division when the input predates the Unix epoch.
        val adjustedSeconds = if (secondsOfDay < 0) secondsOfDay + 86400 else secondsOfDay
        val adjustedDays = if (secondsOfDay < 0) days - 1 else days

        val (year, month, day) = civilFromDays(adjustedDays)
        val hour = adjustedSeconds / 3600
        val minute = (adjustedSeconds % 3600) / 60
        val second = adjustedSeconds % 60

        // Example: 0 gives "1970-01-01T00:00:00.000Z"; 86400000 gives "1970-01-02T00:00:00.000Z".
        return "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ".format(
            year,
            month,
            day,
            hour,
            minute,
            second,
            ms,
        )
    }

    private fun civilFromDays(daysSinceEpoch: Long): Triple<Int, Int, Int> {
        // Shifting by 719468 days counts from 0000-03-01, so a leap day falls at the end of each
        // computed year.
        val z = daysSinceEpoch + 719468
        // Floor division, so negative day counts land in the previous 400-year era.
        val era = (if (z >= 0) z else z - 146096) / 146097
        val doe = z - era * 146097 // day of era [0, 146096]
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365 // year of era [0, 399]
        val y = yoe + era * 400
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100) // day of year [0, 365]
        val mp = (5 * doy + 2) / 153 // month (drift) [0, 11]
        val d = doy - (153 * mp + 2) / 5 + 1 // day [1, 31]
        val m = if (mp < 10) mp + 3 else mp - 9 // month [1, 12]
        // Years run March to February here, so January and February belong to the next civil year.
        val year = if (m <= 2) y + 1 else y
        return Triple(year.toInt(), m.toInt(), d.toInt())
    }
}
