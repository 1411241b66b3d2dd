/*
 * Groups an array of Block parts with loop and enabled flags.
 */
package unnamed;

public final class PartGroup {
    public boolean loop;
    public boolean enabled;
    public Block[] parts;

}
