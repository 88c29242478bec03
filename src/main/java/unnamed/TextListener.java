/*
 * Callback stored as an EditItem's listener; MidletApp implements it.
 */
package unnamed;

public interface TextListener {
	void onValueChanged(TextValue value);
}
