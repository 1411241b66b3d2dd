package unnamed;

/**
 * Plays a sprite's frames at its AnimatedSprite's position and flip, and tells it when the
 * animation ends.
 */
public final class SpritePlayer extends SpriteRenderer {
	private final AnimatedSprite owner;

	public SpritePlayer(TileData data, AnimatedSprite owner) {
		super(data);
		this.owner = owner;
	}

	protected int getOriginX() {
		return this.owner.getX();
	}

	protected int getOriginY() {
		return this.owner.getY();
	}

	/**
	 * The owner's direction byte is used as the flip mode as it is.
	 */
	protected byte getFlipMode() {
		return this.owner.getDirection();
	}

	/**
	 * Each time the frames run out, the owner's advance decides what follows.
	 */
	protected void onAnimationEnd() {
		this.owner.advance();
	}
}
