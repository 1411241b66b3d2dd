package unnamed;

/**
 * A sprite definition: its cache slot (id), its animation in /media/m_d_anu, the m_g_anime images
 * it draws, and its frame size.
 */
public final class ResourceRef {
	public int id;
	/**
	 * Assets.load sets id and group to the definition's index.
	 */
	public int group;
	public int entry;
	public int[] source;
	public int width;
	public int height;
}
