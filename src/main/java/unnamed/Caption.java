/*
 * A Screen that only stores its text, an empty hint and left alignment, and paints nothing;
 * Display.show ignores it.
 */
package unnamed;

public final class Caption extends unnamed.Screen {

	public Caption(final String text) {
		this(text, "", Alignment.LEFT);
	}

	private Caption(final String text, final String hint, final Alignment alignment) {
		this.text = text;
		this.hint = hint;
		this.alignment = alignment;
	}

	private String text;
	private String hint;
	private Alignment alignment;

	@Override
	public final void paint(final Painter graphics) {
	}

}
