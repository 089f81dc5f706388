package io.validate.memberme

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Shows the server's dates (yyyy-MM-dd, a time may follow) in the form's dd/MM/yyyy.
 */
object DateFormatter {

    fun formateDate(date: String): String {
        return try {
            val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)
            SimpleDateFormat("dd/MM/yyyy", Locale.US).format(parsed!!)
        } catch (e: ParseException) {
            date
        }
    }
}
