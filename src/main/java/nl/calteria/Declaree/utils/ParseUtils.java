/*
 * Parses user-typed amounts by trimming spaces and turning commas into dots, so " 12,50 " gives
 * 12.5; text that still fails to parse is logged and returns 0.
 */
package nl.calteria.Declaree.utils;

import nl.calteria.Declaree.utils.log.L;

public class ParseUtils {
	private ParseUtils(){}

	public static double parseDouble(String valueToParse) {
		double amount = 0;
		try {
			String totalString = valueToParse.trim();
			totalString = totalString.replace(",", ".");
			amount = Double.parseDouble(totalString);
		} catch (NumberFormatException e) {
			L.d("" + e);
		}
		return amount;
	}
}
