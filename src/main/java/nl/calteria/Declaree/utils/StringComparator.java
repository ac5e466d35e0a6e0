package nl.calteria.Declaree.utils;

import java.util.Comparator;

public class StringComparator implements Comparator<String> {
	@Override
	public int compare(String value1, String value2) {
		// Two nulls compare equal. Non-null values use String's natural ordering.
		if (value1 == null && value2 == null) {
			return 0;
		} else if (value1 == null) {
			return value2.compareTo(value1);
		} else {
			return value1.compareTo(value2);
		}
	}
}
