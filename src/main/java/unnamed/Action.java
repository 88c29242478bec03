package unnamed;

/**
 * Base of the actions handed to the platform.
 */
public abstract class Action {
}
