/*
 * Moves and draws the player on a tile map: it reads keys each frame, steps the player in pixels
 * with tile-based blocking, pushes it out of overlapping actors, starts their scripts, and handles
 * a few command keys. initLevel must run first, because it sets speed, position and the sprites
 * that draw depends on. tick does the per-frame work, reading GameState, KeyState and the current
 * MapScene and writing flags and scene changes back to GameState; draw then turns facing and moved
 * into a sprite frame at the scrolled screen position. Directions are 0 down, 1 left, 2 up and 3
 * right, and 4 to 7 are the diagonals. tick only reads objects and replaces it with an empty
 * collection at its end, so actors for collision must be added again before each tick.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Actor {
    /**
     * Actors checked for overlap and interaction in tick; tick walks it once and then swaps in a
     * fresh empty collection.
     */
    public LinkedCollection objects;
    /**
     * Drawn under the player while flags[131] is set; recreated on each initLevel.
     */
    private AnimatedSprite effectSprite;
    private static int frameCount = 0;

    public Player2() {
        this.objects = new LinkedCollection();
    }

    /**
     * Initializes the player for the current level. The start position and direction are taken from GameState.
     */
    public final void initLevel() {
        this.started = true;
        this.speed = Assets.config.playerSpeed;
        // Per-axis step for diagonal movement, near speed divided by the square root of two, taken
        // from isqrt of half the squared speed. Twice a square equals another square for integers
        // only when both are zero, so the check below adds one for any nonzero speed. Speed 4
        // gives 16 >> 1 = 8, and if isqrt returns 2, then 8 != 16 and the step becomes 3.
        this.diagStep = MathUtil.isqrt(this.speed * this.speed >> 1);
        if (this.diagStep * this.diagStep << 1 != this.speed * this.speed) {
            ++this.diagStep;
        }
        super.setPosition(GameState.startX, GameState.startY);
        System.out.println("GlobalControl.player_new_direction = " + GameState.newDirection);
        System.out.println("direction = " + this.direction);
        // This facing value is replaced by direction again when a sprite is built below.
        this.direction = GameState.newDirection;
        this.facing = GameState.facing;
        // The sprite is built only on the first call; later calls just move the existing one, so a
        // change of active unit does not change the sprite here.
        if (this.sprite == null) {
            // Uses the first active unit, or index 0 when none is active.
            int selectedIndex = 0;
            for (int i = 0; i < GameState.unitActive.length; i++) {
                if (GameState.unitActive[i]) {
                    selectedIndex = i;
                    break;
                }
            }
            // A negative spriteId leaves sprite null, and draw then skips the player.
            if (GameState.unitStates[selectedIndex].spriteId >= 0) {
                this.sprite = new AnimatedSprite(Assets.spriteDefs[GameState.unitStates[selectedIndex].spriteId]);
                this.facing = this.direction;
                // The frame index is moved * 3 plus a pose: facing 0, 1 and 2 map to 0, 1 and 2,
                // and facing 3 maps to 1 like left, with sprite.direction set to 1 to tell the two
                // apart. A player facing right with moved 1 gets 1 * 3 + 1 = 4.
                this.sprite.setFrame(this.moved * 3 + ((this.facing - 2 > 0) ? (this.facing - 2) : this.facing));
                if (this.facing == 3) {
                    this.sprite.direction = 1;
                } else {
                    this.sprite.direction = 0;
                }
                this.sprite.setPosition(this.x, this.y);
            }
        } else {
            this.sprite.setPosition(this.x, this.y);
        }
        this.initDone = true;
        // A fresh effect sprite is made on every call, even when the player sprite is kept.
        this.effectSprite = new AnimatedSprite(Assets.spriteDefs[144]);
    }

    /**
     * Draws the player sprite, the talisman effect when it is active, and the overlay.
     */
    public final void draw(final Graphics graphics) {
        // Nothing of the player is drawn before initLevel has set started, or when no sprite could
        // be built; the overlay below is drawn in either case.
        if (this.started && this.sprite != null) {
            // needsRefresh is set by faceLeft and faceRight on a turn between left and right,
            // which share a frame index, so forceFrame is used once for that turn and setFrame
            // otherwise.
            if (this.needsRefresh) {
                this.sprite.forceFrame(this.moved * 3 + ((this.facing - 2 > 0) ? (this.facing - 2) : this.facing));
                this.needsRefresh = false;
            } else {
                this.sprite.setFrame(this.moved * 3 + ((this.facing - 2 > 0) ? (this.facing - 2) : this.facing));
            }
            // World pixels become screen pixels by adding the view offset and subtracting the map
            // scroll; with offsetX 10, x 200 and scrollX 150 the sprite goes to 60.
            this.sprite.setPosition(GameState.offsetX + this.x - GameState.map.scrollX, GameState.offsetY + this.y - GameState.map.scrollY);
            if (this.facing == 3) {
                this.sprite.direction = 1;
            } else {
                this.sprite.direction = 0;
            }
            this.sprite.update();
            this.updateAnimation();
            // The effect sprite is drawn before the player sprite, so the player is painted over
            // it, and it is hidden whenever input is disabled.
            if (GameState.flags[131] && GameState.inputEnabled) {
                this.effectSprite.setPosition(this.sprite.originX, this.sprite.originY);
                this.effectSprite.draw(graphics);
                this.effectSprite.update();
            }
            this.sprite.draw(graphics);
        }
        if (this.overlay != null) {
            this.overlay.draw(graphics);
        }
    }

    /**
     * Tells whether a step toward the neighbouring tile in a direction may go ahead, and may nudge
     * the player sideways to round a blocked corner. It reads the tile grid of
     * SceneHost.currentScene, which must be a MapScene for the cast to succeed.
     */
    private boolean canMove(final int direction) {
        final int nextCol = this.col + ((direction == 3) ? 1 : ((direction == 1) ? -1 : 0));
        final int nextRow = this.row + ((direction == 0) ? 1 : ((direction == 2) ? -1 : 0));
        if (!GameState.moveAllowed) {
            return false;
        }
        if (!this.isWalkable(nextCol, nextRow)) {
            return false;
        }
        final MapScene tileMapPanel;
        // A non-zero cell in the scene's tileMap blocks the step in addition to isWalkable.
        if ((tileMapPanel = (MapScene) SceneHost.currentScene).tileMap[nextRow][nextCol] != 0) {
            return false;
        }
        // For a vertical step, the columns under the player's left and right edges are checked at
        // the next row. When the player is centred, both edges fall in its own column, already
        // found free above, so no nudge happens.
        if (direction == 0 || direction == 2) {
            final int leftCol;
            if (this.isWalkable(leftCol = (this.x - TileMap.tileWidth / 2) / TileMap.tileWidth, nextRow) && tileMapPanel.tileMap[nextRow][leftCol] != 0) {
                // Blocked at the left edge: x snaps to the centre of the column to its right. With
                // tileWidth 16 and x 20, leftCol is 0 and x becomes 24.
                this.x = (leftCol + 1) * TileMap.tileWidth + TileMap.tileWidth / 2;
                return true;
            }
            final int rightCol;
            if (this.isWalkable(rightCol = (this.x + TileMap.tileWidth / 2) / TileMap.tileWidth, nextRow) && tileMapPanel.tileMap[nextRow][rightCol] != 0) {
                // Blocked at the right edge: x snaps to the centre of the column to its left,
                // rightCol * 16 - 8 for 16-pixel tiles.
                this.x = rightCol * TileMap.tileWidth - TileMap.tileWidth / 2;
                return true;
            }
        }
        // Horizontal steps do the same with the rows under the player's top and bottom edges,
        // adjusting y.
        if (direction == 1 || direction == 3) {
            final int upperRow;
            if (this.isWalkable(nextCol, upperRow = (this.y - TileMap.tileHeight / 2) / TileMap.tileHeight) && tileMapPanel.tileMap[upperRow][nextCol] != 0) {
                this.y = (upperRow + 1) * TileMap.tileHeight + TileMap.tileHeight / 2;
                return true;
            }
            final int lowerRow;
            if (this.isWalkable(nextCol, lowerRow = (this.y + TileMap.tileHeight / 2) / TileMap.tileHeight) && tileMapPanel.tileMap[lowerRow][nextCol] != 0) {
                this.y = lowerRow * TileMap.tileHeight - TileMap.tileHeight / 2;
                return true;
            }
        }
        // Reaching here, with or without a nudge, lets the caller apply the full step.
        return true;
    }

    public final void setPosition(final int x, final int y) {
        super.setPosition(x, y);
    }

    /**
     * Moves x toward the centre of the current column by at most speed, never past it. Column 1 of
     * 16-pixel tiles has centre 24; from x 21 with speed 4 the sum 25 is not below 24, so x stops
     * at 24.
     */
    private void stepX() {
        final int centreX = this.col * TileMap.tileWidth + (TileMap.tileWidth >> 1);
        if (centreX > this.x) {
            this.x = ((this.x + this.speed < centreX) ? (this.x + this.speed) : centreX);
        }
        if (centreX < this.x) {
            this.x = ((this.x - this.speed > centreX) ? (this.x - this.speed) : centreX);
        }
    }

    /**
     * Same as stepX on the y axis, toward the centre of the current row.
     */
    private void stepY() {
        final int centreY = this.row * TileMap.tileHeight + (TileMap.tileHeight >> 1);
        if (centreY > this.y) {
            this.y = ((this.y + this.speed < centreY) ? (this.y + this.speed) : centreY);
        }
        if (centreY < this.y) {
            this.y = ((this.y - this.speed > centreY) ? (this.y - this.speed) : centreY);
        }
    }

    /**
     * Faces down, then either moves by distance or, when canMove refuses, slides toward the
     * current row centre instead. moved is set to 1 in both cases, so draw adds 3 to the frame
     * index even for a blocked player.
     */
    private void moveDown(final int distance) {
        this.faceDown();
        if (this.canMove(0)) {
            this.y += distance;
        } else {
            this.stepY();
        }
        this.moved = 1;
    }

    /**
     * Left counterpart of moveDown; a blocked step centres x in the current column.
     */
    private void moveLeft(final int distance) {
        this.faceLeft();
        if (this.canMove(1)) {
            this.x -= distance;
        } else {
            this.stepX();
        }
        this.moved = 1;
    }

    /**
     * Up counterpart of moveDown; a blocked step centres y in the current row.
     */
    private void moveUp(final int distance) {
        this.faceUp();
        if (this.canMove(2)) {
            this.y -= distance;
        } else {
            this.stepY();
        }
        this.moved = 1;
    }

    /**
     * Right counterpart of moveDown; a blocked step centres x in the current column.
     */
    private void moveRight(final int distance) {
        this.faceRight();
        if (this.canMove(3)) {
            this.x += distance;
        } else {
            this.stepX();
        }
        this.moved = 1;
    }

    /**
     * Called on every frame while the player moves on its own.
     */
    public final void update() {
        // Scripted movement: prepare, then advance when canAdvance allows or stall otherwise, and
        // input is switched off again on every frame while active is set.
        if (this.active) {
            this.prepare();
            if (this.canAdvance()) {
                this.advance();
                this.moved = 1;
            } else {
                this.stall();
            }
            GameState.inputEnabled = false;
        }
    }

    public final void tick() {
        System.out.println("总体的sId = " + 0);
        // Movement, interaction and command keys run only while input is enabled, the player is
        // not busy, the game is not locked and the player is not its own controller; the resets
        // after this block run on every call.
        if (GameState.inputEnabled && !this.isBusy() && !GameState.locked && this.controller != this) {
            // moved falls back to 0, and only a move call sets it again this frame.
            this.moved = 0;
            // Two-key combinations are tested before single keys so they take precedence, and each
            // axis then moves by diagStep. The horizontal move runs second, so facing ends on that
            // side, and direction is then overwritten with 4 for up-left, 5 up-right, 6 down-left
            // and 7 down-right.
            if (KeyState.wasKeyPressed(4112) && KeyState.wasKeyPressed(1028)) {
                this.moveUp(this.diagStep);
                this.moveLeft(this.diagStep);
                this.direction = 4;
            } else if (KeyState.wasKeyPressed(8256) && KeyState.wasKeyPressed(1028)) {
                this.moveUp(this.diagStep);
                this.moveRight(this.diagStep);
                this.direction = 5;
            } else if (KeyState.wasKeyPressed(4112) && KeyState.wasKeyPressed(2304)) {
                this.moveDown(this.diagStep);
                this.moveLeft(this.diagStep);
                this.direction = 6;
            } else if (KeyState.wasKeyPressed(8256) && KeyState.wasKeyPressed(2304)) {
                this.moveDown(this.diagStep);
                this.moveRight(this.diagStep);
                this.direction = 7;
            } else if (KeyState.wasKeyPressed(2304)) {
                this.moveDown(this.speed);
            } else if (KeyState.wasKeyPressed(1028)) {
                this.moveUp(this.speed);
            } else if (KeyState.wasKeyPressed(4112)) {
                this.moveLeft(this.speed);
            } else if (KeyState.wasKeyPressed(8256)) {
                this.moveRight(this.speed);
            }
            // Tile coordinates follow the new pixel position by integer division, so x 31 with
            // 16-pixel tiles is column 1.
            this.col = this.x / TileMap.tileWidth;
            this.row = this.y / TileMap.tileHeight;
            // reset followed by size calls of next visits each actor once.
            this.objects.reset();
            final int size = this.objects.size();
            for (int i = 0; i < size; ++i) {
                final Actor actor = (Actor) this.objects.next();
                // Both boxes are one tile in size around their centres; the strict comparisons
                // below mean that touching edges do not count as overlap.
                final int halfWidth = TileMap.tileWidth / 2;
                final int halfHeight = TileMap.tileHeight / 2;
                final int left = this.x - halfWidth;
                final int top = this.y - halfHeight;
                final int right = this.x + halfWidth;
                final int bottom = this.y + halfHeight;
                final int otherLeft = actor.x - halfWidth;
                final int otherTop = actor.y - halfHeight;
                final int otherRight = actor.x + halfWidth;
                final int otherBottom = actor.y + halfHeight;
                if (left < otherRight && top < otherBottom && right > otherLeft && bottom > otherTop) {
                    if (!actor.disabled && !GameState.paused) {
                        // push the player back out of the actor when the move brought them closer
                        if (this.direction == 2) {
                            // Moving one more pixel up shrinks the squared distance exactly when
                            // the player is below the actor's centre, since the difference equals
                            // 1 - 2(y - actor.y). With actor.y 100 and y 110 it is 81 - 100 < 0,
                            // so y is set one tile below the actor, 116 for 16-pixel tiles, and
                            // moveAllowed makes canMove refuse steps for the rest of this tick.
                            if ((this.y - 1 - actor.y) * (this.y - 1 - actor.y) - (this.y - actor.y) * (this.y - actor.y) < 0) {
                                this.y = actor.y + TileMap.tileHeight;
                                GameState.moveAllowed = false;
                            }
                        } else if (this.direction == 0) {
                            if ((this.y + 1 - actor.y) * (this.y + 1 - actor.y) - (this.y - actor.y) * (this.y - actor.y) < 0) {
                                this.y = actor.y - TileMap.tileHeight;
                                GameState.moveAllowed = false;
                            }
                        } else if (this.direction == 1) {
                            if ((this.x - 1 - actor.x) * (this.x - 1 - actor.x) - (this.x - actor.x) * (this.x - actor.x) < 0) {
                                this.x = actor.x + TileMap.tileWidth;
                                GameState.moveAllowed = false;
                            }
                        } else if (this.direction == 3) {
                            if ((this.x + 1 - actor.x) * (this.x + 1 - actor.x) - (this.x - actor.x) * (this.x - actor.x) < 0) {
                                this.x = actor.x - TileMap.tileWidth;
                                GameState.moveAllowed = false;
                            }
                        } else if (this.direction == 6) {
                            // Diagonals test each axis on its own, so the player can be pushed
                            // back on one axis, both or neither.
                            if ((this.x - 1 - actor.x) * (this.x - 1 - actor.x) - (this.x - actor.x) * (this.x - actor.x) < 0) {
                                this.x = actor.x + TileMap.tileWidth;
                                GameState.moveAllowed = false;
                            }
                            if ((this.y + 1 - actor.y) * (this.y + 1 - actor.y) - (this.y - actor.y) * (this.y - actor.y) < 0) {
                                this.y = actor.y - TileMap.tileHeight;
                                GameState.moveAllowed = false;
                            }
                        } else if (this.direction == 4) {
                            if ((this.x - 1 - actor.x) * (this.x - 1 - actor.x) - (this.x - actor.x) * (this.x - actor.x) < 0) {
                                this.x = actor.x + TileMap.tileWidth;
                                GameState.moveAllowed = false;
                            }
                            if ((this.y - 1 - actor.y) * (this.y - 1 - actor.y) - (this.y - actor.y) * (this.y - actor.y) < 0) {
                                this.y = actor.y + TileMap.tileHeight;
                                GameState.moveAllowed = false;
                            }
                        } else if (this.direction == 7) {
                            if ((this.x + 1 - actor.x) * (this.x + 1 - actor.x) - (this.x - actor.x) * (this.x - actor.x) < 0) {
                                this.x = actor.x - TileMap.tileWidth;
                                GameState.moveAllowed = false;
                            }
                            if ((this.y + 1 - actor.y) * (this.y + 1 - actor.y) - (this.y - actor.y) * (this.y - actor.y) < 0) {
                                this.y = actor.y - TileMap.tileHeight;
                                GameState.moveAllowed = false;
                            }
                        } else {
                            // Direction 5, and any other value reaching this branch, is handled as
                            // up-right.
                            if ((this.x + 1 - actor.x) * (this.x + 1 - actor.x) - (this.x - actor.x) * (this.x - actor.x) < 0) {
                                this.x = actor.x - TileMap.tileWidth;
                                GameState.moveAllowed = false;
                            }
                            if ((this.y - 1 - actor.y) * (this.y - 1 - actor.y) - (this.y - actor.y) * (this.y - actor.y) < 0) {
                                this.y = actor.y + TileMap.tileHeight;
                                GameState.moveAllowed = false;
                            }
                        }
                        // Only actors with more than one part can be interacted with.
                        if (actor.parts.length > 1) {
                            // The faced tile is one tile ahead for directions 0 to 3; for
                            // diagonals it is the player's own tile.
                            final int facedCol = (this.direction == 1) ? (this.col - 1) : ((this.direction == 3) ? (this.col + 1) : this.col);
                            final int facedRow = (this.direction == 0) ? (this.row + 1) : ((this.direction == 2) ? (this.row - 1) : this.row);
                            boolean activate = false;
                            switch (actor.type) {
                                // Type 1 starts only while the player stands on the tile next to
                                // it, facing it and pressing the same key that moves that way;
                                // type 2 starts on any overlap.
                                case 1:
                                    if (facedCol == actor.col && facedRow == actor.row) {
                                        if (this.direction == 0 && KeyState.wasKeyPressed(2304)) {
                                            activate = true;
                                        }
                                        if (this.direction == 2 && KeyState.wasKeyPressed(1028)) {
                                            activate = true;
                                        }
                                        if (this.direction == 1 && KeyState.wasKeyPressed(4112)) {
                                            activate = true;
                                        }
                                        if (this.direction == 3 && KeyState.wasKeyPressed(8256)) {
                                            activate = true;
                                        }
                                    }
                                    break;
                                case 2:
                                    activate = true;
                                    break;
                                default:
                                    break;
                            }
                            if (activate) {
                                // The actor's script is begun only when its body reports no
                                // commands, so overlapping on consecutive frames does not begin it
                                // again.
                                if (!actor.body.hasCommands()) {
                                    actor.body.begin(actor);
                                }
                                // trigger runs only when the actor is started, not yet triggered
                                // and triggerable.
                                if (actor.started && !actor.triggered && actor.triggerable) {
                                    actor.trigger();
                                }
                            }
                        }
                    } else if (this.col == actor.col && this.row == actor.row && actor.parts.length > 1) {
                        boolean activate = false;
                        switch (actor.type) {
                            case 0:
                                activate = KeyState.consumeKey(49184);
                                break;
                            case 1:
                                activate = true;
                                break;
                            case 2:
                                activate = true;
                                break;
                            default:
                                break;
                        }
                        if (activate && !actor.body.hasCommands()) {
                            actor.body.begin(actor);
                        }
                    }
                } else {
                    // Without overlap, only a type 0 actor on the faced tile responds, and only
                    // when consumeKey(49184) returns true.
                    final int facedCol = (this.direction == 1) ? (this.col - 1) : ((this.direction == 3) ? (this.col + 1) : this.col);
                    final int facedRow = (this.direction == 0) ? (this.row + 1) : ((this.direction == 2) ? (this.row - 1) : this.row);
                    if (facedCol == actor.col && facedRow == actor.row && actor.parts.length > 1) {
                        boolean activate = false;
                        if (actor.type == 0) {
                            activate = KeyState.consumeKey(49184);
                        }
                        if (activate) {
                            if (!actor.body.hasCommands()) {
                                actor.body.begin(actor);
                            }
                            if (actor.started && !actor.triggered && actor.triggerable) {
                                actor.trigger();
                            }
                        }
                    }
                }
            }
            // The command keys are checked in this order, and at most one of them acts per tick.
            if (GameState.inputEnabled && KeyState.consumeKey(32768)) {
                GameState.actionPending = true;
            } else if (GameState.inputEnabled && KeyState.consumeKey(65536)) {
                GameState.flags[132] = true;
                GameState.actionPending = true;
            } else if (KeyState.consumeKey(512)) {
                System.out.println("开启天雷符:" + GameState.flags[131]);
                if (GameState.flags[18]) {
                    if (GameState.debugAllowed) {
                        if (GameState.flags[131]) {
                            GameState.flags[131] = false;
                        } else {
                            GameState.flags[131] = true;
                        }
                    } else {
                        MapScene.flagTalismanLost = true;
                    }
                } else if (GameState.flags[131]) {
                    GameState.flags[131] = false;
                } else {
                    GameState.flags[131] = true;
                }
            } else if (KeyState.consumeKey(2)) {
                System.out.println("=.=" + GameState.sceneId);
                if (GameState.flags[161]) {
                    System.out.println("！=.=！");
                    GameState.sceneId = 17;
                    GameState.startX = 0;
                    GameState.startY = 0;
                    GameState.newDirection = 0;
                } else if (GameState.sceneId == 0 || GameState.sceneId == 17) {
                    MapScene.flagInSixthSpace = true;
                    System.out.println("不能跳转空间");
                } else {
                    if (GameState.flags[151]) {
                        GameState.flags[485] = true;
                        // In scene 64 the jump returns to the scene saved in spaceState[3], with
                        // the saved pixel position divided by tile size into startX and startY;
                        // 320 and 160 with 16-pixel tiles become 20 and 10.
                        if (GameState.sceneId == 64) {
                            System.out.println("sId = " + 0);
                            System.out.println("在空间中");
                            final int n7 = GameState.spaceState[3];
                            final int n8 = GameState.spaceState[4] / TileMap.tileWidth;
                            final int n9 = GameState.spaceState[5] / TileMap.tileHeight;
                            GameState.sceneId = n7;
                            GameState.startX = n8;
                            GameState.startY = n9;
                            GameState.newDirection = 0;
                        } else if (GameState.sceneId == 65 || GameState.sceneId == 66 || GameState.sceneId == 67 || GameState.sceneId == 68 || GameState.sceneId == 69 || GameState.sceneId == 70) {
                            // Scenes 65 to 70 cannot jump from here and raise flagExitRequired
                            // instead.
                            MapScene.flagExitRequired = true;
                        } else {
                            System.out.println("不在空间中");
                            // From any other scene, the current scene and GameState.player's pixel
                            // position are saved in spaceState[3] to [5] for the return from scene
                            // 64, which is then entered at 0, 0.
                            GameState.spaceState[3] = GameState.sceneId;
                            GameState.spaceState[4] = GameState.player.x;
                            GameState.spaceState[5] = GameState.player.y;
                            GameState.flags[0] = true;
                            System.out.println("sId = " + 0);
                            GameState.sceneId = 64;
                            GameState.startX = 0;
                            GameState.startY = 0;
                            GameState.newDirection = 0;
                        }
                    } else {
                        MapScene.flagNotOpen = true;
                    }
                }
            }
            // moved is forced to 0 during a loading transition, a level change or a lock, so draw
            // drops the +3 frame offset.
            if (GameState.transitioning && GameState.loading || GameState.levelChanged || GameState.locked) {
                this.moved = 0;
            }
        }
        // moveAllowed is restored so canMove works again next frame, and the new empty objects
        // collection means actors must be added again before the next tick.
        GameState.moveAllowed = true;
        this.objects = new LinkedCollection();
        // Repeated outside the input block so that a transition or lock also clears moved when
        // input was off.
        if (GameState.transitioning || GameState.locked) {
            this.moved = 0;
        }
    }

    /**
     * Faces down when b is set, then aims targetY one tile below the current y if canRetarget
     * allows; the facing change happens even when retargeting is refused.
     */
    public final void setDownTarget(final boolean b) {
        if (b) {
            this.faceDown();
        }
        if (this.canRetarget()) {
            this.targetY = this.y + TileMap.tileHeight;
        }
    }

    /**
     * Left counterpart of setDownTarget, aiming targetX one tile to the left.
     */
    public final void setLeftTarget(final boolean b) {
        if (b) {
            this.faceLeft();
        }
        if (this.canRetarget()) {
            this.targetX = this.x - TileMap.tileWidth;
        }
    }

    /**
     * Up counterpart of setDownTarget, aiming targetY one tile up.
     */
    public final void setUpTarget(final boolean b) {
        if (b) {
            this.faceUp();
        }
        if (this.canRetarget()) {
            this.targetY = this.y - TileMap.tileHeight;
        }
    }

    /**
     * Right counterpart of setDownTarget, aiming targetX one tile to the right.
     */
    public final void setRightTarget(final boolean b) {
        if (b) {
            this.faceRight();
        }
        if (this.canRetarget()) {
            this.targetX = this.x + TileMap.tileWidth;
        }
    }

    /**
     * Tests whether an enabled actor touches the player with the leading edge of its own direction
     * of motion, using one-tile boxes around both centres.
     */
    public final boolean collidesWith(final Actor actor) {
        if (actor.disabled) {
            return false;
        }
        final int halfWidth = TileMap.tileWidth / 2;
        final int halfHeight = TileMap.tileHeight / 2;
        final int x = this.x - halfWidth;
        final int y = this.y - halfHeight;
        final int x2 = this.x + halfWidth;
        final int y2 = this.y + halfHeight;
        final int x3 = actor.x - halfWidth;
        final int y3 = actor.y - halfHeight;
        final int x4 = actor.x + halfWidth;
        final int y4 = actor.y + halfHeight;
        // Early rejection; unlike the overlap test in tick, these comparisons let touching edges
        // through.
        if (x > x4 || y > y4 || x2 < x3 || y2 < y3) {
            return false;
        }
        // Direction 0 checks whether a corner of the actor's bottom edge lies inside the player
        // box. With 16-pixel tiles, a player at (100, 100) spans 92 to 108; an actor at (95, 85)
        // has x4 103 and y4 93, so the second test returns true.
        if (actor.direction == 0) {
            if (x3 >= x && x3 < x2 && y4 >= y && y4 <= y2) {
                return true;
            }
            if (x4 > x && x4 <= x2 && y4 >= y && y4 <= y2) {
                return true;
            }
        }
        // Left-moving actors check the corners of their left edge, right-moving ones their right
        // edge, and up-moving ones their top edge.
        if (actor.direction == 1) {
            if (x3 >= x && x3 <= x2 && y3 >= y && y3 < y2) {
                return true;
            }
            if (x3 >= x && x3 <= x2 && y4 > y && y4 <= y2) {
                return true;
            }
        }
        if (actor.direction == 3) {
            if (x4 >= x && x4 <= x2 && y3 >= y && y3 < y2) {
                return true;
            }
            if (x4 >= x && x4 <= x2 && y4 > y && y4 <= y2) {
                return true;
            }
        }
        if (actor.direction == 2) {
            if (x3 >= x && x3 < x2 && y3 >= y && y3 <= y2) {
                return true;
            }
            if (x4 > x && x4 <= x2 && y3 >= y && y3 <= y2) {
                return true;
            }
        }
        // Any other direction value, including the diagonals 4 to 7, gives false.
        return false;
    }

    public final void faceDown() {
        this.direction = 0;
        this.facing = this.direction;
    }

    public final void faceLeft() {
        // Left and right share a frame index in draw, so a turn from right to left sets
        // needsRefresh to make draw call forceFrame.
        if (this.facing == 3) {
            this.needsRefresh = true;
        }
        this.direction = 1;
        this.facing = this.direction;
    }

    public final void faceUp() {
        this.direction = 2;
        this.facing = this.direction;
    }

    public final void faceRight() {
        // A turn from left to right sets needsRefresh for the same reason.
        if (this.facing == 1) {
            this.needsRefresh = true;
        }
        this.direction = 3;
        this.facing = this.direction;
    }

    public final void faceRandom() {
        // Takes a direction from MathUtil.randomInRange(0, 3) and faces it.
        this.direction = MathUtil.randomInRange(0, 3);
        this.facing = this.direction;
    }
}
