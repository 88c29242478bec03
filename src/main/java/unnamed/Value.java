package unnamed;

/**
 * Base of the values an EditItem edits.
 */
public abstract class Value {
}
