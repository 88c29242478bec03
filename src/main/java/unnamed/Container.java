/*
 * Abstract Screen subtype that adds no members of its own.
 */
package unnamed;

public abstract class Container extends Screen {

}
