/*
 * Holds one message text, null until a caller sets it.
 */
package unnamed;

/**
 * The message a NavigationAction sends; body is the SMS text.
 */
public final class Route {
	public String body = null;
}
