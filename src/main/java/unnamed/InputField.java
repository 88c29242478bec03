/*
 * Carries one edited field's state in public mutable fields, set by the constructor and later read
 * or overwritten by its users.
 */
package unnamed;

/**
 * A text field being edited: its text, its length limit and its type (0 text, 1 phone, 2 number,
 * 3 password).
 */
public final class InputField {

	public String text = null;
	public int maxLength = 0;
	public int type = 0;

	public InputField(final String label, final String text, final int maxLength, final int type) {
		this.text = text;
		this.maxLength = maxLength;
		this.type = type;
	}
}
