/*
 * Opens a date picker preset to a given time and hands the chosen date to the caller's listener.
 */
package nl.calteria.Declaree.utils;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;

public class DialogUtils {
    private DialogUtils(){}

    public static void showDateDialog(Context context, long dateInMillis,final DatePickerDialog.OnDateSetListener listener) {
        final Calendar calendar = Calendar.getInstance();
        // A value of zero or less keeps the current date, so callers can pass 0 when no date is
        // set yet.
        if (dateInMillis > 0) {
            calendar.setTimeInMillis(dateInMillis);
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, listener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }
}
