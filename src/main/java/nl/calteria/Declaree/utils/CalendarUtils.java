/*
 * Maps a Calendar month constant, which counts from 0 for January, to the app's localized month
 * name.
 */
package nl.calteria.Declaree.utils;

import android.content.Context;

import java.util.Calendar;

import nl.calteria.Declaree.R;

public class CalendarUtils {

	/**
	 * The private constructor keeps this holder of static helpers from being instantiated.
	 */
	private CalendarUtils() {
	}

	public static String getMonthNameByIndex(Context context, int month) {
		final String monthName;

		switch (month) {
			case Calendar.JANUARY:
				monthName = context.getString(R.string.january);
				break;
			case Calendar.FEBRUARY:
				monthName = context.getString(R.string.february);
				break;
			case Calendar.MARCH:
				monthName = context.getString(R.string.march);
				break;
			case Calendar.APRIL:
				monthName = context.getString(R.string.april);
				break;
			case Calendar.MAY:
				monthName = context.getString(R.string.may);
				break;
			case Calendar.JUNE:
				monthName = context.getString(R.string.june);
				break;
			case Calendar.JULY:
				monthName = context.getString(R.string.july);
				break;
			case Calendar.AUGUST:
				monthName = context.getString(R.string.august);
				break;
			case Calendar.SEPTEMBER:
				monthName = context.getString(R.string.september);
				break;
			case Calendar.OCTOBER:
				monthName = context.getString(R.string.october);
				break;
			case Calendar.NOVEMBER:
				monthName = context.getString(R.string.november);
				break;
			case Calendar.DECEMBER:
				monthName = context.getString(R.string.december);
				break;
			default:
				// Any value outside 0 to 11, such as 12 or -1, falls back to the January name
				// rather than failing.
				monthName = context.getString(R.string.january);
		}

		return monthName;
	}
}
