package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something on the map: the hero (Player2) or a map event, with its cell, its sprite, its script
 * (parts, run by body) and its movement route (partGroup: commands whose opcodes 0 to 3 step one
 * cell down, left, up or right). Drawn in y order through GameState.actors.
 */
public class Actor extends Entity implements Matcher {
	public int id;
	public int col;
	public int row;
	/** 0 down, 1 left, 2 up, 3 right, 4 to 7 the diagonals. */
	public int direction;
	public int facing;
	public int moved;
	public int diagStep;
	public int targetX;
	public int targetY;
	public int animRow;
	public int frameDir;
	public int animIndex;
	/** 0 action key, 1 push, 2 contact, 3 autorun, 4 parallel. */
	public int type;
	public boolean needsRefresh;
	public boolean started;
	public boolean initDone;
	public boolean active;
	public boolean disabled;
	public boolean visible = true;
	public boolean completed;
	public boolean triggered;
	public boolean triggerable = true;
	public AnimatedSprite sprite;
	public AnimatedSprite overlay;
	public Actor controller;

	public PartGroup partGroup = new PartGroup();
	public PartGroup savedGroup;
	public int stateIndex;
	public int savedStateIndex;
	public boolean dirty;
	public Entity owner;
	public int pathIndex;

	/** Event record: its sprite, a flag it needs, a variable (varId) that must reach varMin. */
	public boolean isGroup;
	public boolean hasSprite;
	public int spriteIndex;
	public boolean needsFlag;
	public int flagId;
	public boolean needsVar;
	public int varId;
	public int varMin;
	public boolean hasExtra1;
	public boolean hasExtra2;
	public boolean hasCount;
	public int limit;
	public boolean passable;
	public boolean flagTwo;
	public boolean flagThree;
	public boolean flagFour;
	public int delay;
	public boolean special;

	private LinkedCollection listedIn;

	public Actor() {
		this.body = new Animation();
		this.speed = 2;
	}

	/** After the event record is read: places it on its cell, with its sprite; a passable one does not block. */
	public void init() {
		setPosition(this.col, this.row);
		this.disabled = this.passable;
		if (this.hasSprite) {
			this.animIndex = this.spriteIndex;
			refresh();
		}
		this.started = true;
	}

	public boolean isReady() {
		return this.visible && !this.completed
			&& (!this.needsFlag || GameState.flags[this.flagId])
			&& (!this.needsVar || GameState.vars[this.varId] >= this.varMin);
	}

	/** Puts the actor in this frame's draw list, once. */
	public void prepare() {
		// listedIn holds the list that took the actor, so the same list gets it only once. When
		// GameState.actors is replaced by a new list, the check passes again.
		if (this.listedIn != GameState.actors && isReady()) {
			this.listedIn = GameState.actors;
			// Where the actor lands in the list follows matches, which compares y.
			GameState.actors.insertBefore(this);
		}
	}

	/**
	 * True when this actor stands higher (smaller y) than other. other must be an Actor, or the
	 * cast throws ClassCastException.
	 */
	public boolean matches(Object other) {
		return this.y < ((Actor) other).y;
	}

	/** Offers the actor to the hero's contact checks for this frame. */
	public void addToScene() {
		GameState.player.objects.add(this);
	}

	/** Starts its route when it has an enabled one. */
	public void trigger() {
		this.triggered = true;
		if (this.partGroup.parts != null && this.partGroup.enabled) {
			this.active = true;
		}
	}

	public void update() {
		if (this.body.hasCommands()) {
			this.body.execute();
		}
		if (this.active) {
			if (canAdvance()) {
				advance();
			} else {
				stall();
			}
		}
	}

	public void setPosition(int col, int row) {
		this.col = col;
		this.row = row;
		// The pixel position is the cell's centre: col 2 with 16-pixel tiles gives x = 40. Setting
		// the target too makes canRetarget true, so a route starts from a cell.
		this.x = this.targetX = col * TileMap.tileWidth + TileMap.tileWidth / 2;
		this.y = this.targetY = row * TileMap.tileHeight + TileMap.tileHeight / 2;
	}

	public boolean isWalkable(int col, int row) {
		return col >= 0 && row >= 0 && col < GameState.map.mapCols && row < GameState.map.mapRows;
	}

	public boolean canRetarget() {
		return this.x == this.targetX && this.y == this.targetY;
	}

	public boolean canAdvance() {
		// An actor between cells keeps moving even when its route has run out, so it never stops
		// off a cell centre. A looping route never ends.
		return !canRetarget() || (this.partGroup.parts != null
			&& (this.stateIndex < this.partGroup.parts.length || this.partGroup.loop));
	}

	/** One frame of the route: the next step when on a cell, else a move toward the target. */
	public void advance() {
		if (canRetarget()) {
			// Wraps to the first step. Past the end this is reached only with loop set, since
			// canAdvance is false otherwise.
			if (this.stateIndex >= this.partGroup.parts.length) {
				this.stateIndex = 0;
			}
			int step = this.partGroup.parts[this.stateIndex++].opcode;
			if (step >= 0 && step < 4) {
				this.direction = this.facing = step;
				int nextCol = this.col + (step == 3 ? 1 : step == 1 ? -1 : 0);
				int nextRow = this.row + (step == 0 ? 1 : step == 2 ? -1 : 0);
				// The current scene must be a MapScene here. An off-map or nonzero cell still
				// turns the actor and uses up the step, but the target stays put.
				if (isWalkable(nextCol, nextRow) && ((MapScene) SceneHost.currentScene).tileMap[nextRow][nextCol] == 0) {
					this.targetX = nextCol * TileMap.tileWidth + TileMap.tileWidth / 2;
					this.targetY = nextRow * TileMap.tileHeight + TileMap.tileHeight / 2;
				}
			}
		}
		// At most speed pixels per axis per frame, clamped to land exactly: 5 pixels away at speed
		// 2 moves 2, 2, then 1.
		this.x += Math.max(-this.speed, Math.min(this.speed, this.targetX - this.x));
		this.y += Math.max(-this.speed, Math.min(this.speed, this.targetY - this.y));
		if (canRetarget()) {
			// The cell is recomputed only on arrival, from the centre pixel: x = 40 with 16-pixel
			// tiles gives col 2.
			this.col = this.x / TileMap.tileWidth;
			this.row = this.y / TileMap.tileHeight;
		}
		// moved picks the walking frames in draw (frame moved * 3 + column).
		this.moved = 1;
	}

	/** The route has ended: the saved route comes back, and a script waiting on it goes on. */
	public void stall() {
		this.active = false;
		this.moved = 0;
		// A route put over another hands back the saved one at its saved step. Without one, the
		// route is switched off so trigger will not start it again.
		if (this.savedGroup != null) {
			this.partGroup = this.savedGroup;
			this.stateIndex = this.savedStateIndex;
			this.savedGroup = null;
		} else {
			this.partGroup.enabled = false;
		}
		if (this.owner != null) {
			this.owner.alive = false;
			// Cleared so a later stall leaves that owner alone.
			this.owner = null;
		}
		if (this == GameState.player) {
			GameState.inputEnabled = true;
		}
	}

	public boolean isBusy() {
		return this.active;
	}

	public void updateAnimation() {
		if (this.overlay != null) {
			this.overlay.setPosition(this.sprite.originX, this.sprite.originY - this.height);
			this.overlay.update();
		}
	}

	public void refresh() {
		this.sprite = new AnimatedSprite(Assets.spriteDefs[this.animIndex]);
	}

	public void draw(Graphics g) {
		if (!this.visible || this.sprite == null) {
			return;
		}
		// The diagonals 4 to 7 fold onto 0 to 3 by their low two bits.
		int face = this.direction & 3;
		// Columns are 0 down, 1 left, 2 up, and 1 again for right, which is drawn mirrored by the
		// direction set below. Rows 0 to 2 stand, 3 to 5 walk.
		this.sprite.setFrame(this.moved * 3 + (face - 2 > 0 ? face - 2 : face));
		this.sprite.direction = (byte) (face == 3 ? 1 : 0);
		// Map pixels to screen: the scroll is taken off and the view offset is added.
		this.sprite.setPosition(GameState.offsetX + this.x - GameState.map.scrollX, GameState.offsetY + this.y - GameState.map.scrollY);
		this.sprite.update();
		this.sprite.draw(g);
	}
}
