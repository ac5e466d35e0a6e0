package nl.calteria.Declaree.utils;

import java.util.Comparator;

public class StringComparator implements Comparator<String> {
	@Override
	public int compare(String value1, String value2) {
		// Two nulls compare equal, and a null sorts after any string. Non-null values use String's
		// natural ordering.
		if (value1 == null && value2 == null) {
			return 0;
		} else if (value1 == null) {
			return 1;
		} else if (value2 == null) {
			return -1;
		} else {
			return value1.compareTo(value2);
		}
	}
}
