/*
 * Formats the current moment as local text for the time fields of stored rows.
 */
package veltavio.app.application.database

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Helpers for the rows kept in the local database.
 */
object AppUtils {

    /**
     * The current local date and time as text, e.g. "2024-05-01 14:03:59".
     */
    fun getCurrentDateTime(): String {
        // The fields run from year down to second at fixed widths, so these strings sort as text
        // in time order.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
    }
}
