/*
 * An invalid-argument error that also carries a numeric error id and an optional title. The
 * id-only constructor uses an empty message, and the title stays null unless the three-argument
 * constructor is used.
 */
package nl.calteria.Declaree.utils;

public class ValidationException extends IllegalArgumentException {

	private String mMessage;
	private int mErrorId;
	private String mTitle;

	public ValidationException(int errorId) {
		this(errorId, "");
	}

	public ValidationException(int errorId, String message) {
		super(message);
		mErrorId = errorId;
	}

	public ValidationException(int errorId, String title, String message) {
		this(errorId, message);
		mTitle = title;
	}

	public int getErrorId() {
		return mErrorId;
	}

	public String getTitle() {
		return mTitle;
	}
}
