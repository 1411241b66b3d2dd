/*
 * Holds a visibility flag, four edge coordinates and a flags value.
 */
package unnamed;

public final class FrameState {
    public boolean visible;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int flags;
}
