/*
 * Holds fixed text; EditItem passes it as the dialog's initial value.
 */
package unnamed;

public final class TextValue {

	public TextValue(String text) {
		this.text = text;
	}

	public final String getText() {
		return text;
	}

	private String text = null;

}
