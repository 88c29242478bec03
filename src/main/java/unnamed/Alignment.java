/*
 * Fixed alignment constants with codes LEFT 0, CENTER 1 and RIGHT 2; the public constructor also
 * yields 0.
 */
package unnamed;

public final class Alignment {
	public static final Alignment CENTER = new Alignment(1);
	public static final Alignment LEFT = new Alignment(0);
	public static final Alignment RIGHT = new Alignment(2);
	public int value = 0;
	private Alignment(int value) { this.value = value; }
	public Alignment() { }
}
