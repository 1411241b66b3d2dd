/*
 * Test that LinkedCollection.insertBefore uses to find the element a new value goes before.
 */
package unnamed;

public interface Matcher
{
  public abstract boolean matches(Object other);
}
