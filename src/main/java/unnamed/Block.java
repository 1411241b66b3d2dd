package unnamed;

/**
 * One script command: its opcode and its arguments.
 */
public final class Block {
	public int opcode;
	/**
	 * Each element is an Integer, Boolean, Byte or String, as readBlockData decoded its tag.
	 */
	public Object[] args;
}
